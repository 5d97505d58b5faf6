/*
 * Dismisses dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's Context.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494068_1134c16e11$19 implements Runnable {
        final Audioplayer_1588494068_1134c16e11 owner;

        Audioplayer_1588494068_1134c16e11$19(final Audioplayer_1588494068_1134c16e11 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
