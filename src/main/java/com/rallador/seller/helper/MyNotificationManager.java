/*
 * Posts order notifications on one high-importance channel. showSmallNotification posts a plain
 * one, and showBigNotification adds a picture downloaded from url. Each kind has its own fixed
 * notification ID, so a new one replaces the last of the same kind instead of stacking.
 */
package com.rallador.seller.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.rallador.seller.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Posts the order notifications; tapping one opens the intent it was given.
 */
public class MyNotificationManager {
    private static final String CHANNEL_ID = "seller_orders";
    private static final int ID_BIG_NOTIFICATION = 234;
    private static final int ID_SMALL_NOTIFICATION = 235;
    private final Context mCtx;

    public MyNotificationManager(Context mCtx) {
        this.mCtx = mCtx;
    }

    public void showBigNotification(String title, String message, String url, Intent intent) {
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                .setBigContentTitle(title)
                .setSummaryText(message)
                .bigPicture(getBitmapFromURL(url));
        // The picture is fetched before posting, on the calling thread. A failed download gives
        // null, and the notification is still built.
        notify(ID_BIG_NOTIFICATION, builder(title, message, intent, ID_BIG_NOTIFICATION).setStyle(style));
    }

    public void showSmallNotification(String title, String message, Intent intent) {
        notify(ID_SMALL_NOTIFICATION, builder(title, message, intent, ID_SMALL_NOTIFICATION));
    }

    private NotificationCompat.Builder builder(String title, String message, Intent intent, int requestCode) {
        // The notification ID doubles as the request code. FLAG_UPDATE_CURRENT swaps in the newest
        // intent's extras, so a tap opens what the latest notification of that kind carried.
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(mCtx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(mCtx, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    private void notify(int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8 on. Creating the same ID again does not change an
            // importance the user has set.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mCtx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        manager.notify(id, builder.build());
    }

    private Bitmap getBitmapFromURL(String url) {
        try (InputStream input = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
