/*
 * Broadcast receiver that accepts any intent it is sent and takes no action on it.
 */
package com.mivorio.dev625086.app601991;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
