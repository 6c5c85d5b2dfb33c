/*
 * Replaces any open or timed track info with a dialog for the given item that shows only its title
 * and description.
 */
package com.cyrevik.bukhatir;

final class Audio24244_ShowItemInfo implements Runnable {
    final Audio24244 outer;
    final AudioItem item;

    Audio24244_ShowItemInfo(Audio24244 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio24244.DIALOG_WAIT);
        this.outer.closeTrackInfo();
        this.outer.dismissTimedTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are cleared so that values from an earlier track are
        // not shown.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.checkTrackInfoFavorite();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio24244.DIALOG_TRACK_INFO);
    }
}
