/*
 * Launches the app's main screen through AppHost, which starts and settles its services, and
 * prints a text picture of what the screen then shows. It prints the action bar title, each
 * playlist row, the now playing line, the times, the seek bar state, the buttons that are shown
 * and the ad area.
 */
package com.cyrevik.bukhatir;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches Audio24244 in Robolectric, its host here, and prints what the screen
 * shows. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        Audio24244 screen = new AppHost().launch().get();
        StringBuilder out = new StringBuilder("\n== " + screen.getSupportActionBar().getTitle() + " ==\n");

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A missing adapter prints no rows. Each row is built and bound by hand, so every item is
        // printed, not only those laid out on screen. For example, item 0 prints as " 1. title -
        // description".
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            out.append(String.format("%2d. %s - %s%n", i + 1, text(row.itemView, android.R.id.text1), text(row.itemView, android.R.id.text2)));
        }

        out.append("Now playing: ").append(text(screen, R.id.track_title)).append('\n')
                .append("Time: ").append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total))
                .append(", seek bar ").append(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled").append('\n')
                .append("Buttons: ").append(shown(screen, R.id.indicator_shuffle, "Shuffle")).append(shown(screen, R.id.prev, "Prev"))
                .append(shown(screen, R.id.play, "Play")).append(shown(screen, R.id.pause, "Pause"))
                .append(shown(screen, R.id.next, "Next")).append(shown(screen, R.id.indicator_repeat, "Repeat")).append('\n');

        LinearLayout ads = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        // An empty ad layout prints "(empty)". Otherwise the first child is read as a TextView.
        out.append("Ad area: ").append(ads.getChildCount() > 0 ? ((TextView) ads.getChildAt(0)).getText() : "(empty)").append('\n');
        System.out.println(out);
    }

    private static String text(Object parent, int id) {
        // The parent may be a row's view or the screen itself, and the found view must be a
        // TextView.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Audio24244) parent).findViewById(id);
        return String.valueOf(((TextView) view).getText());
    }

    private static String shown(Audio24244 screen, int id, String name) {
        // Only VISIBLE counts, so INVISIBLE and GONE give "". For example, Play shown and Pause
        // gone gives "[Play] ".
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? "[" + name + "] " : "";
    }
}
