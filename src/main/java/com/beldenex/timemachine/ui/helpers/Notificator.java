/*
 * Posts the app's notifications in three kinds, each under its own fixed ID: an indeterminate
 * spinner, a percentage progress bar and a plain message. Each kind clears the others before it
 * posts, so normally only one kind is visible at a time. Progress updates reuse one static builder
 * and a cached manager, so that repeated calls change only the bar and the text. A task would call
 * showIndeterminatedProgress or showProgress while it runs, then showMessage when it ends, or
 * cancelAllNotification to clear everything.
 */
package com.beldenex.timemachine.ui.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.timemachine.audio.VideoActivity;

/**
 * Class for notification. Helps to show progress and messages.
 */
public final class Notificator {
    /**
     * Distinct IDs let each kind be replaced or cancelled on its own; posting again with the same
     * ID updates that notification in place.
     */
    private static final int PROGRESS_NOTIFY_ID = 32525;
    private static final int INDETERMENATED_PROGRESS_NOTIFY_ID = 32325;
    private static final int MESSAGE_NOTIFY_ID = 35425;
    /**
     * Cached by showProgress on its first call and reused after that; the other methods look the
     * manager up each time.
     */
    private static NotificationManager notificationManager;
    /**
     * Created on the first showProgress call and kept, so the title, ticker, timestamp and default
     * tap target come from that first call.
     */
    private static NotificationCompat.Builder builder;

    private Notificator(){}

    /**
     * Show indeterminated progress notification.
     * @param context context for notification.
     * @param text text of notification.
     */
    public static void showIndeterminatedProgress(Context context, String text) {
        // Removes the message and the determinate bar so the spinner is the only one of these
        // notifications shown.
        cancelNotification(context, MESSAGE_NOTIFY_ID);
        cancelNotification(context, PROGRESS_NOTIFY_ID);

        // Ongoing, so the user cannot swipe it away; it stays until showProgress at 0, showMessage
        // or cancelAllNotification cancels it.
        Notification progressIndeterminatedNotification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(org.ffmpeg.android.R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setProgress(100, 0, true)
                .setOngoing(true).build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(INDETERMENATED_PROGRESS_NOTIFY_ID, progressIndeterminatedNotification);
    }

    /**
     * Show determinated progress notification.
     * @param context context for notification.
     * @param progress progress.
     * @param text string of text in notification.
     */
    public static void showProgress(Context context, float progress, String text, Intent intent) {
        // Only the first update, at exactly 0, clears the other kinds; later updates skip the two
        // cancel calls.
        if (progress == 0) {
            cancelNotification(context, MESSAGE_NOTIFY_ID);
            cancelNotification(context, INDETERMENATED_PROGRESS_NOTIFY_ID);
        }

        // By default, tapping the progress notification opens VideoActivity.
        Intent workIntent = new Intent(context, VideoActivity.class);
        if (builder == null) {
            builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(org.ffmpeg.android.R.string.app_name))
                    .setContentText(text)
                    .setTicker(context.getString(R.string.convert_video_converting_start))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(context, 0, workIntent, 0))
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setOnlyAlertOnce(true);
        }
        if (notificationManager == null)
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The bar's maximum is 100, so progress is taken as a percentage, and the cast truncates
        // it: 42.7 shows as 42.
        builder.setProgress(100, (int)progress, false);
        builder.setContentText(text);
        Notification progressNotification = builder.build();

        // A caller's intent replaces the default tap target for this post only; the shared builder
        // keeps the VideoActivity intent.
        if (intent != null) {
            progressNotification.contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                    0, intent, 0);
        }

        notificationManager.notify(PROGRESS_NOTIFY_ID, progressNotification);
    }

    /**
     * Show simple message notification.
     * @param context context for notification.
     * @param text message text.
     */
    public static void showMessage(Context context, String text) {
        // Clears both progress kinds, so the finished message replaces them.
        cancelNotification(context, PROGRESS_NOTIFY_ID);
        cancelNotification(context, INDETERMENATED_PROGRESS_NOTIFY_ID);

        // Not ongoing and with no tap action, so the user can dismiss this message but tapping it
        // does nothing.
        Notification messageNotification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(org.ffmpeg.android.R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_small).build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(MESSAGE_NOTIFY_ID, messageNotification);
    }

    /**
     * Show simple message notification.
     * @param context context for notification.
     * @param text message text.
     */
    public static void showMessage(Context context, String text, Intent intent) {
        cancelNotification(context, PROGRESS_NOTIFY_ID);
        cancelNotification(context, INDETERMENATED_PROGRESS_NOTIFY_ID);

        Notification messageNotification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(org.ffmpeg.android.R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .setAutoCancel(true)
                .build();


        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(MESSAGE_NOTIFY_ID, messageNotification);
    }



    /**
     * Cancels by ID only; if nothing is posted under that ID, the call has no effect.
     */
    private static void cancelNotification(Context context, int notifyID) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyID);
    }

    /**
     * Clears all three of this class's IDs, including any ongoing progress notification.
     */
    public static void cancelAllNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(INDETERMENATED_PROGRESS_NOTIFY_ID);
        notificationManager.cancel(PROGRESS_NOTIFY_ID);
        notificationManager.cancel(MESSAGE_NOTIFY_ID);
    }
}
