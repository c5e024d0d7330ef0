package com.ElraVia.RobertBarron;

/**
 * Shows only title and description, with all other track info fields cleared.
 */
final class Podcast27916$17 implements Runnable {
    final Podcast27916 owner;
    final AudioItem val$item;

    Podcast27916$17(Podcast27916 podcast27916, AudioItem audioItem) {
        this.owner = podcast27916;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();
        // Here the refresh runs before the fields are set, whereas the metadata path refreshes
        // after binding.
        this.owner.refreshTrackInfoDialog();
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.bindTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
