/*
 * Fires when the alarm broadcast arrives. It logs an analytics event, fetches images for the first
 * tag and shows a notification built from the first image. Before the notification is built, each
 * fetched image is swapped for its stored database copy when the lookup succeeds, and kept as
 * fetched when it fails. goAsync keeps the broadcast alive while this runs on a background thread.
 * The three fields are reassigned on every onReceive call.
 */
package com.melvofen.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melvofen.ui.main.MainBrowseActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Assigned in onReceive before the chain is built; the mapping lambda reads it later on the
     * background thread.
     */
    private DataModel dataModel;
    private Picasso picasso;
    private FirebaseAnalytics mFirebaseAnalytics;

    private static final String TAG = "AlarmReceiver";


    @Override
    public void onReceive(final Context context, Intent intent) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // If no analytics instance is returned, the method exits before goAsync, so no images are
        // fetched and no notification is shown.
        if (mFirebaseAnalytics == null) {
            Log.e(TAG, "sendAnalyticsEvent: its null");
            return;
        }
        // The event is logged with an empty parameter bundle.
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("create_notification", params);

        picasso = Picasso.with(context);
        dataModel = AppDataManager.getInstance(context);
        // After goAsync the broadcast stays pending until finish is called; both onSuccess and
        // onError call it, so every path that reaches here releases it.
        final PendingResult pendingResult = goAsync();

        // The tags are shuffled once when the AppDataManager singleton is built, so index 0 is a
        // random tag that stays the same for the life of that instance.
        dataModel.getImages(dataModel.getTags()[0])
                .flatMap(new Function<ResultHolder, SingleSource<ResultHolder>>() {
                    @Override
                    public SingleSource<ResultHolder> apply(final ResultHolder resultHolder) throws Exception {
                        // Each image is mapped in list order, so the output list keeps the order
                        // of the network results.
                        return Observable.fromIterable(resultHolder.getImages())
                                .map(new Function<ImageItem, ImageItem>() {
                                    @Override
                                    public ImageItem apply(final ImageItem imageItem) throws Exception {
                                        // blockingGet waits for the database lookup, which is
                                        // allowed because this runs on the subscribeOn thread.
                                        // onErrorReturn makes any failed lookup fall back to the
                                        // network item instead of failing the whole chain.
                                        return dataModel.getImageFromDb(imageItem.getImageUrl()).onErrorReturn(new Function<Throwable, ImageItem>() {
                                            @Override
                                            public ImageItem apply(Throwable throwable) throws Exception {
                                                return imageItem;
                                            }
                                        }).blockingGet();
                                    }
                                }).toList().map(new Function<List<ImageItem>, ResultHolder>() {
                                    @Override
                                    public ResultHolder apply(List<ImageItem> imageItems) throws Exception {
                                        // The same holder is returned with only its image list
                                        // replaced, so its bookmark token is kept.
                                        resultHolder.setImages(imageItems);
                                        return resultHolder;
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .subscribeWith(new DisposableSingleObserver<ResultHolder>() {
                    @Override
                    public void onSuccess(ResultHolder resultHolder) {
                        try {

                            // Only the first image is used. An empty list throws here, and the
                            // catch below swallows it, so no notification is shown but finish
                            // still runs.
                            sendNotification(context, resultHolder.getImages().get(0).getImageUrl(), resultHolder.getImages().get(0).getDescription(), resultHolder.getImages().get(0).getAuthor());

                        } catch (Exception e) {
                            Log.d("errorxxxx", e.getMessage());
                        }
                        // Placed after the try/catch so the broadcast is released whether or not
                        // the notification was posted.
                        pendingResult.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any network, conversion or mapping failure ends here without a
                        // notification.
                        Log.d("xxxx", e.getMessage());
                        pendingResult.finish();
                    }
                });
    }


    //This method is only responsible for displaying the Notification.
    private void sendNotification(Context context, String imageUrl, String description, String author) {
        // The channel created below uses the id "default", which must match the id passed to the
        // builder further down.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Notification channels are required on Android O and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Creating NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel("default", "CHANNEL_01", NotificationManager.IMPORTANCE_DEFAULT);
            //Updating some attributes of our Notification Channel
            notificationChannel.setDescription("CHANNEL_01_DISCRIPTION");
            //Registers the channel with the system.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        //Identifying necessary resources
        final String package_name = context.getPackageName();
        // Resources are looked up by name at runtime, so these string names must exist in the app
        // package. getIdentifier returns 0 when a name is missing, and getString(0) would then
        // throw.
        final int from_id = context.getResources().getIdentifier("notificationFrom", "string", package_name);
        int notification_title = context.getResources().getIdentifier("notificationTitle", "string", package_name);
        int notification_description = context.getResources().getIdentifier("notificationDescription", "string", package_name);

        //Constructing Title and Description
        String notificationTitle;
        String descriptionTitle;
        // The "from" prefix is used only when the author is longer than 3 characters. For
        // example, an author of "abc" gets the generic notificationTitle.
        if (author.length() > 3) {
            // author.length() is called without a null check, so a null author throws here. The
            // exception reaches the catch in onSuccess, so no notification is shown.
            notificationTitle = context.getResources().getString(from_id) + " " + author;
        } else {
            notificationTitle = context.getResources().getString(notification_title);
        }

        // The description uses the same threshold: "ok" (2 characters) is replaced by the generic
        // notificationDescription string, while "cats" (4 characters) is shown as is.
        if (description.length() > 3) {
            descriptionTitle = description;
        } else {
            descriptionTitle = context.getResources().getString(notification_description);
        }

        //Default notification sound
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Loading Large Picture
        Bitmap bigPicture = null;
        try {
            // Picasso's get loads synchronously. On IOException bigPicture stays null, and the
            // notification is built without a picture.
            bigPicture = Picasso.with(context).load(imageUrl).get();
        } catch (IOException e) {
            Log.d("picassoxxxx", e.getMessage());
            e.printStackTrace();
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context,
                "default")
                .setSmallIcon(com.melvofen.R.drawable.ic_info)
                .setContentTitle(notificationTitle)
                .setContentText(descriptionTitle)
                .setSound(notificationSound)
                .setAutoCancel(true)
                .setLargeIcon(bigPicture)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bigPicture)
                        .bigLargeIcon(null))
                .setVibrate(new long[]{100L, 300L, 500L, 1000L, 1300L})
                .setPriority(NotificationCompat.PRIORITY_MAX);

        Intent mainActivityIntent = new Intent(context, MainBrowseActivity.class);
        mainActivityIntent.putExtra("event", "open_notification");
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TASK removes
        // the existing task, so the activity opens fresh.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification reuses the same
        // PendingIntent and overwrites its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setContentIntent(pendingIntent);

        //Building notification
        notificationManager.notify(0, notification.build());
    }
}
