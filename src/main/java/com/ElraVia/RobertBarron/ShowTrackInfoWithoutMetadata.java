/*
 * A Runnable that opens the track info dialog for an item whose metadata is not read at all. It
 * writes the owner's trackInfo fields straight from the item, then binds the views, marks the
 * dialog as showing and shows it.
 */
package com.ElraVia.RobertBarron;

/**
 * Shows only title and description, with all other track info fields cleared.
 */
final class ShowTrackInfoWithoutMetadata implements Runnable {
    final Podcast27916 owner;
    final AudioItem item;

    ShowTrackInfoWithoutMetadata(Podcast27916 podcast27916, AudioItem audioItem) {
        this.owner = podcast27916;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Podcast27916.DIALOG_GETTING_METADATA);
        this.owner.clearPendingTrackInfo();
        // Here the refresh runs before the fields are set, whereas the metadata path refreshes
        // after binding.
        this.owner.refreshTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked, not left as they were, so an earlier
        // track's values never show with this item.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Bound only after all six fields are written, so the binding sees this item's values
        // throughout.
        this.owner.bindTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Podcast27916.DIALOG_TRACK_INFO);
    }
}
