package com.ElraVia.RobertBarron;

import android.widget.Toast;

final class Podcast27916$18 implements Runnable {
    final Podcast27916 owner;

    Podcast27916$18(Podcast27916 podcast27916) {
        this.owner = podcast27916;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before reporting the failure.
        this.owner.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
