package com.mivorio.dev625086.app601991;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an audio file given by its path.
 */
public class LocalMetadataTask extends MetadataTask<String> {

	public LocalMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	LoadResult read(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return tags(retriever);
		} catch (RuntimeException e) {
			return LoadResult.empty();
		} finally {
			release(retriever);
		}
	}

	static LoadResult tags(MediaMetadataRetriever retriever) {
		return new LoadResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ignored) {
		}
	}
}
