/*
 * Helpers that read the playlist screen's state and act on its rows as a user does. shownPlaylist
 * reaches the adapter's own playlist, so tests can read or change the rows shown. row lays out the
 * RecyclerView at a fixed size so view holders exist; chooseFromRowMenu and rowMenu then
 * long-press a row and read the menu as the latest AlertDialog whose list adapter holds MenuItems.
 */
package com.cyrevik.bukhatir;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user sees of and does on the playlist screen.
 */
final class Screens {
    private Screens() {
    }

    /**
     * Returns the adapter's playlist object itself, so changes a test makes to its items are what
     * the screen uses next.
     */
    static Playlist shownPlaylist(Audio24244 screen) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    static List<String> rows(Audio24244 screen) {
        Playlist playlist = shownPlaylist(screen);
        List<String> titles = new ArrayList<>();

        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }

        return titles;
    }

    static String text(Audio24244 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric lays nothing out by itself; measuring and laying out at 480 by 2000 pixels
     * creates holders for rows that fit, and a position outside that has no holder, so the last
     * line throws NullPointerException.
     */
    static View row(Audio24244 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses the row and chooses the entry with that title from its menu.
     */
    static void chooseFromRowMenu(Audio24244 screen, int position, String title) {
        row(screen, position).performLongClick();
        // The row's menu is taken to be the most recently shown AlertDialog.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();

        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }

        // A missing entry fails the test, naming both the title and the row.
        throw new AssertionError("no " + title + " in the menu of row " + position);
    }

    /**
     * Leaves the menu open and returns its titles in menu order, for checks of what is offered.
     */
    static List<String> rowMenu(Audio24244 screen, int position) {
        row(screen, position).performLongClick();
        ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();

        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        }

        return titles;
    }
}
