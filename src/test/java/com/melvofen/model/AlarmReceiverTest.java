/*
 * AlarmReceiverTest checks the daily alarm under Robolectric. Two launches leave one alarm aimed
 * at AlarmReceiver. Firing it posts a notification from the first tag's first result, with a
 * picture. Tapping it opens MainBrowseActivity, which logs the event. A stored item with a short
 * author gives the generic title.
 */
package com.melvofen.model;

import static com.melvofen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melvofen.R;
import com.melvofen.ui.main.MainBrowseActivity;

import elterex.buzzapps.mobi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test gets a new stub and rebuilt singletons.
        startSearch();
    }

    /** Starts the app twice and fires the one alarm it set; returns the notification posted. */
    private Notification fireTheAlarm() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // The second launch checks the guard that keeps the alarm already set.
        Robolectric.setupActivity(MainActivity.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
        return fireAlarm(context);
    }

    private ImageItem firstItem() {
        DataModel model = AppDataManager.getInstance(context);
        // This fetches the same first page the receiver uses, so the expected title and text come
        // from the stub's data.
        return model.getImages(model.getTags()[0]).blockingGet().getImages().get(0);
    }

    @Test
    public void theAlarmPostsTheFirstItemAndItsTapOpensTheApp() throws Exception {
        Notification notification = fireTheAlarm();
        ImageItem item = firstItem();
        assertEquals(context.getString(R.string.notificationFrom) + " " + item.getAuthor(),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(item.getDescription(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        var receiver = shadowOf(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                .stream().map(w -> w.broadcastReceiver).filter(r -> r instanceof AlarmReceiver).findFirst().get());
        assertTrue(receiver.wentAsync());
        waitFor(() -> shadowOf(receiver.getOriginalPendingResult()).getFuture().isDone());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainBrowseActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("open_notification", tap.getStringExtra("event"));
        Robolectric.buildActivity(MainBrowseActivity.class, tap).setup();
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The FirebaseAnalytics stub logs under this tag, so the last entry shows the tap's event.
        assertTrue(logged.get(logged.size() - 1).msg.startsWith("event open_notification"));
    }

    @Test
    public void aStoredItemWithAShortAuthorGetsTheGenericTitle() throws Exception {
        ImageItem item = firstItem();
        // A three-letter author, stored before the alarm fires, is expected to give the generic
        // title instead of the "from" title.
        item.setAuthor("abc");
        AppDataManager.getInstance(context).saveImageItem(item);
        Notification notification = fireTheAlarm();
        assertEquals(context.getString(R.string.notificationTitle),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
