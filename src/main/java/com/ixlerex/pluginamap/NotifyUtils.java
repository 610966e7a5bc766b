/*
 * Builds notifications for the plugin. One method returns an ongoing, persistent builder for the
 * caller to post; the other posts a dismissable notification under a given id and can open an
 * activity when tapped. Both create a high-importance channel on Android 8+ or set high priority
 * below it. They share one NotificationManager, fetched from the first context passed in.
 */
package com.ixlerex.pluginamap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotifyUtils {
    /**
     * Fetched from the first context given and reused by every later call.
     */
    private static NotificationManager mNotificationManager;

    /**
     * Returns the builder rather than a Notification, so the caller builds and posts it; the
     * builder is marked ongoing and not auto-cancelled, so it stays in the shade.
     */
    public static NotificationCompat.Builder buildNotify(Context context, String title, String text,String channelId,String channelName) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this for each notification is allowed.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        builder.setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(getAppIconResId(context))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build();
        // The Notification built just above is not kept; the caller builds its own from this
        // builder.
        return builder;
    }

    /**
     * 获取应用图标的id
     */
    private static int getAppIconResId(Context context) {
        // Looks for a drawable named icon in the app package; getIdentifier returns 0 when there
        // is none, and then the plugin's own logo is used.
        int appIconResId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        return appIconResId == 0 ? R.drawable.ic_small_logo : appIconResId;
    }

    private static final String defaultChannel_ID ="default_channel_id";
    private static final String defaultChannel_Name ="default_channel_name";

    /**
     * @param id 通知id
     * @param clazz 点击跳转界面
     */
    public static Notification buildNotify(Context context,int icoSmall, String title, String text, int id,Class<?> clazz) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Every notification from this method shares the default channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, defaultChannel_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(defaultChannel_ID, defaultChannel_Name, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        Notification notification = builder.setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icoSmall)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build();
        if(clazz != null){
            // NEW_TASK with CLEAR_TASK starts the target in a fresh task and drops the activities
            // already in it; FLAG_IMMUTABLE is required for PendingIntents when targeting Android
            // 12 or higher.
            Intent intent = new Intent(context, clazz);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent);
            // 重新构建, 使点击跳转生效
            notification = builder.build();
        }
        // Posting with an id that is already showing replaces that notification.
        mNotificationManager.notify(id,notification);
        return notification;

    }
}
