package com.mivorio.dev625086.app601991;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial provider. While an interstitial shows, the audio that plays is paused: the
 * provider asks AudioService to PAUSE_IF_PLAYING and listens here for the Paused state broadcast,
 * which carries the paused item; on close the provider asks to PLAY_IF_PAUSED that item.
 */
public abstract class InterstitialHelperBase {
	static Context audioContext;
	static boolean audioServiceExists;
	static boolean pauseRequested;
	/** The AudioItem paused for the interstitial, null when none was. */
	static Parcelable pausedAudioItem;
	static LocalBroadcastManager broadcastManager;

	private static final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (pauseRequested && "Paused".equals(intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE"))) {
				pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev625086.app601991.extra.AUDIO_ITEM");
				pauseRequested = false;
			}
		}
	};

	static void registerAudioReceiver() {
		broadcastManager.registerReceiver(audioReceiver, new IntentFilter("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED"));
	}

	static void unregisterAudioReceiver() {
		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
		}
	}

	public String getProviderName() {
		return "none";
	}

	protected abstract boolean loadInterstitial(Activity activity);

	protected abstract boolean isEnabled();

	protected abstract boolean show(Activity activity);

	protected abstract int getPriority();

	protected abstract boolean isReady();

	protected abstract void destroy();

	/** Called by a provider once its interstitial is closed; nothing more is due then. */
	protected void onInterstitialClosed() {
	}

	/** Called by a provider when its interstitial failed to load; nothing more is due then. */
	protected void onInterstitialFailed() {
	}
}
