/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the outer object as context.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable { final Audioplayer_1588494064_0996a01c04 outer; TrackInfoErrorTask(Audioplayer_1588494064_0996a01c04 radio) { this.outer = radio; } @Override public final void run() { outer.removeDialog(3); Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show(); }}
