package com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.braritor.studmarc.androidsmartcloudstorage.R;

/**
 * This is a {@code Notification} which uses the {@code NotificationManager}. It is possible to
 * chain-alter the {@code Notification} by using {@link #set()} which returns the
 * {@code Builder} of the notification.
 *
 * There is a {@link #post()} which posts the {@code Notification} and {@link #cancel()} which
 * removes the {@code Notification}.
 */
public class Notification {

    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder notificationBuilder;
    private final int id;

    /**
     * Creates a new {@code Notification}.
     *
     * @param context the context, will preferrably be the applicationContext.
     * @param id the id of the notification.
     */
    public Notification(Context context, int id) {
        // The id identifies this notification; posting again with the same id replaces the one
        // shown.
        this.id = id;
        // Gets the notificationManager
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) throw new IllegalStateException("Unsupported system " +
                "service was being requested.");
        this.notificationManager = notificationManager;

        // Creates the channel for API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.notification_channel_name);
            String description = context.getString(R.string.notification_channel_description);
            // Creating a channel with an existing id does not duplicate it, so constructing
            // several Notifications is harmless. Low importance means no sound.
            NotificationChannel channel = new NotificationChannel(
                    "com.braritor.studmarc.androidsmartcloudstorage.CHANNEL",
                    name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }

        // Creates the notification
        notificationBuilder = new NotificationCompat.Builder(context,
                "com.braritor.studmarc.androidsmartcloudstorage.CHANNEL");
        // The channel id must match the channel created above; below API 26 it is ignored. Private
        // visibility hides the content on a secure lock screen.
        notificationBuilder
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    }

    /**
     * Gets the {@code NotificationCompat.Builder} to alter the {@code builder}.
     *
     * @return the {@code NotificationCompat.Builder}
     */
    public NotificationCompat.Builder set() {
        // Returns the shared builder, so changes persist into every later post(). A small icon
        // must be set here before post(), because the platform rejects notifications without one.
        return notificationBuilder;
    }

    /**
     * Posts the notification
     */
    public void post() {
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Cancels the notification.
     */
    public void cancel() {
        // Only removes the shown notification; the builder stays usable for another post().
        notificationManager.cancel(id);
    }
}
