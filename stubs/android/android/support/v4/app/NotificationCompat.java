// Stand-in for the Android support library's NotificationCompat (android.support.v4.app): wraps android.app.Notification.Builder and its styles.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat
{
    public static final int PRIORITY_HIGH = 1;

    // Android 8+ posts notifications only to a channel
    private static final String CHANNEL_ID = "messages";

    public static class Builder
    {
        private final Notification.Builder mBuilder;

        public Builder(Context context)
        {
            // The library's Builder creates no channel. This one registers a high-importance
            // channel named after the app label each time a Builder is made on Android 8 or later;
            // registering an existing channel id again does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH));
                mBuilder = new Notification.Builder(context, CHANNEL_ID);
            }

            else
            {
                mBuilder = new Notification.Builder(context);
            }
        }

        public Builder setContentTitle(CharSequence title)
        {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setStyle(Style style)
        {
            mBuilder.setStyle(style.getStyle());
            return this;
        }

        public Builder setContentIntent(PendingIntent intent)
        {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setPriority(int priority)
        {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setColor(int argb)
        {
            mBuilder.setColor(argb);
            return this;
        }

        public Builder setLights(int argb, int onMs, int offMs)
        {
            mBuilder.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder setSmallIcon(int icon)
        {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel)
        {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setSound(Uri sound)
        {
            mBuilder.setSound(sound);
            return this;
        }

        public Notification build()
        {
            return mBuilder.build();
        }
    }

    public static abstract class Style
    {
        abstract Notification.Style getStyle();
    }

    public static class InboxStyle extends Style
    {
        private final Notification.InboxStyle mStyle = new Notification.InboxStyle();

        public InboxStyle addLine(CharSequence line)
        {
            mStyle.addLine(line);
            return this;
        }

        public InboxStyle setSummaryText(CharSequence text)
        {
            mStyle.setSummaryText(text);
            return this;
        }

        @Override
        Notification.Style getStyle()
        {
            return mStyle;
        }
    }

    public static class BigTextStyle extends Style
    {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text)
        {
            mStyle.bigText(text);
            return this;
        }

        @Override
        Notification.Style getStyle()
        {
            return mStyle;
        }
    }
}
