/*
 * AppStart runs the real MainActivity under Robolectric against a fresh SearchStub. After each
 * step it prints the tags and rows as text and writes the screen as a PNG. The steps come from the
 * comma-separated "actions" property: scroll, favorite:N, refresh, favorites, alarm, offline and
 * online. An unknown action changes nothing but is still shown.
 */
package com.melvofen;

import static com.melvofen.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvofen.model.AppDataManager;
import com.melvofen.model.ImageItem;

import elterex.buzzapps.mobi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;

import searchstub.SearchStub;

/**
 * The README's start, not a test: MainActivity under Robolectric against the search stand-in,
 * printing and drawing the screen at the start and after each action of -Dactions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
    private MainActivity activity;
    private ListView list;

    @Test
    public void start() throws Exception {
        SearchStub search = startSearch();
        // The port is kept so that "online" restarts the stub at the same address the app's
        // RestClient was built with.
        int port = URI.create(search.baseUrl()).getPort();
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.images);
        show(0, "start", screen());
        // Splitting an empty property gives [""], so a run without actions still takes one step
        // with an empty name that does nothing.
        String[] actions = System.getProperty("actions", "").split(",");
        for (int step = 1; step <= actions.length; step++) {
            String action = actions[step - 1].trim();
            String before = screen();
            if (action.equals("scroll")) {
                scrollToEnd(list);
            } else if (action.startsWith("favorite:")) {
                // Nine characters skip "favorite:", so "favorite:3" gives row 3.
                int position = Integer.parseInt(action.substring(9));
                list.setSelection(position);
                // Running the looper lets the list lay out around the new selection. The row's
                // child index is then its position minus the first visible one.
                shadowOf(activity.getMainLooper()).idle();
                list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.favorite).performClick();
            } else if (action.equals("refresh") || action.equals("favorites")) {
                shadowOf(activity).clickMenuItem(action.equals("refresh") ? R.id.refresh : R.id.favorites);
            } else if (action.equals("alarm")) {
                printAlarm();
            } else if (action.equals("offline")) {
                search.stop();
            } else if (action.equals("online")) {
                search = new SearchStub(port);
            }
            // alarm, offline and online leave the screen as it was, so a null before makes show
            // skip waiting for a change.
            show(step, action, action.matches("alarm|offline|online") ? null : before);
        }
    }

    private String screen() {
        // The text lists the tag order, each row with "[favorite]" on checked items, and the error
        // line only while the error view is visible.
        String text = "tags in order: " + Arrays.toString(AppDataManager.getInstance(activity).getTags()) + "\n";
        int index = 0;
        for (ImageItem item : items(list)) {
            text += String.format("%3d. %s | %s%s%n", index++, item.getDescription(), item.getAuthor(), item.isFavorite() ? " | [favorite]" : "");
        }
        TextView error = activity.findViewById(R.id.error);
        return error.getVisibility() == View.VISIBLE ? text + "error: " + error.getText() + "\n" : text;
    }

    /** Waits until the screen differs from before (10 s at most) and its images are in; prints and draws it. */
    private void show(int step, String action, String before) throws Exception {
        try {
            // A timeout here is expected when an action changes nothing, so it is swallowed rather
            // than failing the run.
            waitFor(() -> before == null || !screen().equals(before));
        } catch (AssertionError unchanged) {
            // the action changed nothing on screen
        }
        // Another 1.5 s of looper and app threads lets Picasso put in images that arrive after the
        // text.
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
        View decor = activity.getWindow().getDecorView();
        // This ends checkbox and other drawable animations, so the picture shows their final
        // state.
        decor.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The colon is replaced for the file name. For example, step 2 "favorite:3" gives
        // target/screen-2-favorite-3.png.
        String png = "target/screen-" + step + "-" + action.replace(':', '-') + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\n== " + action + " (picture: " + png + ")\n" + screen());
    }

    private void printAlarm() throws Exception {
        // fireAlarm cancels earlier notifications, so the one printed comes from this alarm.
        Notification notification = fireAlarm(activity);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("notification posted:\n  title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\n  text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "\n  picture: " + (notification.getLargeIcon() != null ? "yes" : "no")
                + "\n  tap opens: " + tap.getComponent().getClassName() + " with event=" + tap.getStringExtra("event"));
    }
}
