/*
 * Removes the wait dialog, then shows a long toast saying the track info could not be got.
 */
package com.cyrevik.bukhatir;

import android.widget.Toast;

final class Audio24244_ShowTrackInfoError implements Runnable {
    final Audio24244 outer;

    Audio24244_ShowTrackInfoError(Audio24244 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio24244.DIALOG_WAIT);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
