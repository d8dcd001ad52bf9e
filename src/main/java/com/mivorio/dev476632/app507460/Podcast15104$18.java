package com.mivorio.dev476632.app507460;

import android.widget.Toast;

final class Podcast15104$18 implements Runnable {
    final Podcast15104 outer;

    Podcast15104$18(Podcast15104 podcast15104) {
        this.outer = podcast15104;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
