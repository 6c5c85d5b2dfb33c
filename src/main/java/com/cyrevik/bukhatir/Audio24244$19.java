package com.cyrevik.bukhatir;

import android.widget.Toast;

final class Audio24244$19 implements Runnable {
    final Audio24244 outer;

    Audio24244$19(Audio24244 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
