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

	/** The file's tags; LoadResult.empty() when it has none of them. */
	static LoadResult tags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (title == null && artist == null && album == null && year == null) return LoadResult.empty();
		return new LoadResult(title, artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ignored) {
		}
	}
}
