package com.mivorio.dev476632.app507460;

import android.widget.Toast;

final class Podcast15103$18 implements Runnable {
    final Podcast15103 outer;

    Podcast15103$18(Podcast15103 podcast15103) {
        this.outer = podcast15103;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
