/*
 * TestSupport holds the shared helpers of the Robolectric tests and AppStart. startSearch gives
 * each run a fresh SearchStub and resets the app's static singletons by reflection, so they are
 * built again against it. waitFor drives the main looper while the app's background threads
 * finish. The other helpers fire the scheduled alarm, read every adapter item and scroll a list to
 * its end like a finger would.
 */
package com.melvofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.melvofen.model.AppDataManager;
import com.melvofen.model.ImageItem;
import com.melvofen.model.RestClient;
import com.melvofen.model.db.AppDatabase;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import searchstub.SearchStub;

/**
 * Joins the app to the search stand-in for the tests and the start.
 */
public final class TestSupport {
    private static SearchStub search;

    /** Starts the stand-in anew and points fresh app singletons at it. */
    public static SearchStub startSearch() throws Exception {
        // Only one stub runs at a time, and the last one started is stopped before a new one
        // starts.
        if (search != null) {
            search.stop();
        }
        search = new SearchStub(0);
        // This must come before RestClient.INSTANCE is cleared. RestClient reads the property only
        // when it is built again.
        System.setProperty(RestClient.BASE_URL_PROPERTY, search.baseUrl());
        // The old database is closed before its reference is dropped, so the next getDatabase
        // opens a new one.
        AppDatabase database = (AppDatabase) clear(AppDatabase.class, "INSTANCE");
        if (database != null) {
            database.close();
        }
        clear(AppDataManager.class, "INSTANCE");
        clear(RestClient.class, "INSTANCE");
        clear(Picasso.class, "singleton");
        return search;
    }

    /**
     * This clears a static field and returns its former value. A wrong field name throws
     * NoSuchFieldException.
     */
    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    /** Runs the main looper, with the app's own threads at work, until done; fails after 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There are at most 500 rounds, each with 10 ms of looper time and 10 ms of real sleep,
        // about 10 s in all. The sleep gives io threads time to post their results.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The check is made once more after the loop, so a condition met in the last round still
        // passes.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Fires the alarm that the app set and returns the notification posted. */
    public static Notification fireAlarm(Context context) throws Exception {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the wait below see only the notification this alarm posts. With no
        // alarm scheduled, the peek gives null and the next line throws.
        notifications.cancelAll();
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /**
     * This reads the adapter through the list, so rows that are off screen are included.
     */
    public static List<ImageItem> items(ListView list) {
        List<ImageItem> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add((ImageItem) list.getItemAtPosition(i));
        }
        return items;
    }

    /** Jumps to the list's last item and drags the list up, as a user scrolls to its end. */
    public static void scrollToEnd(ListView list) {
        // max keeps the position at 0 on an empty list.
        list.setSelection(Math.max(0, list.getCount() - 1));
        shadowOf(Looper.getMainLooper()).idle();
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        // Eleven events go out: DOWN, nine MOVEs and UP. Each comes 100 ms later and 20 px higher
        // than the last, a 200 px drag over 1 s that ends at rest and so reaches the activity's
        // load-more check.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 100, action, x, y - step * 20, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
