package com.ElraVia.RobertBarron;

/**
 * Fills the owner's track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Podcast27916$16 implements TrackMetadataListener {
    final Podcast27916 owner;
    final AudioItem val$item;

    Podcast27916$16(Podcast27916 podcast27916, AudioItem audioItem) {
        this.owner = podcast27916;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();
        this.owner.trackInfoTitle = this.val$item.title;
        // Without metadata only title and description show; the other fields are cleared so a
        // previous item's values don't linger.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This path never has a Shoutcast value.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.bindTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
