/*
 * The callback for a loaded track: TrackMetadataLoader.onLoaded hands it the tags, or null when
 * the file has none. Each call writes every trackInfo field of the owner, so nothing is kept from
 * an earlier item, and then binds, refreshes and shows the track info dialog.
 */
package com.ElraVia.RobertBarron;

/**
 * Fills the owner's track info fields for one item, then replaces the "getting metadata" dialog
 * with the track info dialog.
 */
final class ShowTrackMetadata implements TrackMetadataListener {
    final Podcast27916 owner;
    final AudioItem item;

    ShowTrackMetadata(Podcast27916 podcast27916, AudioItem audioItem) {
        this.owner = podcast27916;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        this.owner.removeDialog(Podcast27916.DIALOG_GETTING_METADATA);
        this.owner.clearPendingTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Without metadata only title and description show; the other fields are cleared so a
        // previous item's values don't linger.
        if (metadata != null) {
            // A single tag may still be null here, because load returns a result when any one of
            // the three is present. For example, a file tagged only with an artist gives a null
            // album and a null year.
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
        this.owner.trackInfoDescription = this.item.description;
        this.owner.bindTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoDialog();
        this.owner.showDialog(Podcast27916.DIALOG_TRACK_INFO);
    }
}
