/*
 * Fills the track info fields from the received metadata and from the item's title and
 * description, then shows the track info dialog.
 */
package com.cyrevik.bukhatir;

final class Audio24244_ShowTrackMetadata implements TrackMetadataListener {
    final Audio24244 outer;
    final AudioItem item;

    Audio24244_ShowTrackMetadata(Audio24244 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackInfo) {
        // The wait dialog is removed before the fields are filled and the track info dialog is
        // shown at the end.
        this.outer.removeDialog(Audio24244.DIALOG_WAIT);
        this.outer.closeTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year are set to empty strings so that no earlier
        // track's values remain. Shoutcast is cleared in either case.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.checkTrackInfoFavorite();
        this.outer.showingTrackInfo = true;
        this.outer.dismissTimedTrackInfo();
        this.outer.showDialog(Audio24244.DIALOG_TRACK_INFO);
    }
}
