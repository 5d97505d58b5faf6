package com.mivorio.dev625086.app601991;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an audio file in the APK's assets.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	LoadResult read(AssetFileDescriptor afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return LocalMetadataTask.tags(retriever);
		} catch (RuntimeException e) {
			return LoadResult.empty();
		} finally {
			LocalMetadataTask.release(retriever);
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}
}
