/*
 * A Runnable for the owning screen when track info cannot be read: it ends the wait and tells the
 * user with a long toast.
 */
package com.ElraVia.RobertBarron;

import android.widget.Toast;

final class ShowTrackInfoFailure implements Runnable {
    final Podcast27916 owner;

    ShowTrackInfoFailure(Podcast27916 podcast27916) {
        this.owner = podcast27916;
    }

    @Override
    public final void run() {
        // Removes the "getting metadata" dialog before reporting the failure.
        this.owner.removeDialog(Podcast27916.DIALOG_GETTING_METADATA);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
