/*
 * Forwards stream-metadata callbacks for one item to its owning Podcast27916. Each result calls
 * showTrackInfo with that item and the metadata. A status callback can only record its message in
 * the owner's lastBadHtml field.
 */
package com.ElraVia.RobertBarron;

/**
 * Shows stream metadata for the one AudioItem captured at construction.
 */
final class ShowStreamInfo implements StreamMetadataLoader.Listener {
    final Podcast27916 owner;
    final AudioItem item;

    ShowStreamInfo(Podcast27916 podcast27916, AudioItem audioItem) {
        this.owner = podcast27916;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata shoutcastMetadata) {
        // Every result, even one repeating the last, triggers a new showTrackInfo call.
        this.owner.showTrackInfo(this.item, shoutcastMetadata);
    }

    @Override
    public final void onStatusChanged(String error, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 keep the message, each overwriting the last; other codes leave
            // lastBadHtml unchanged.
            case -3:
            case -1:
                this.owner.lastBadHtml = error;
                return;
            default:
                return;
        }
    }
}
