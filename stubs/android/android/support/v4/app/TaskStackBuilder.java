// Stand-in for the Android support library's TaskStackBuilder (android.support.v4.app): wraps android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder
{
    private final android.app.TaskStackBuilder mBuilder;

    private TaskStackBuilder(android.app.TaskStackBuilder builder)
    {
        mBuilder = builder;
    }

    public static TaskStackBuilder create(Context context)
    {
        return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
    }

    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass)
    {
        mBuilder.addParentStack(sourceActivityClass);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent)
    {
        mBuilder.addNextIntent(nextIntent);
        return this;
    }

    /**
     * Android 12+ requires a PendingIntent to say whether it is mutable; this one is not
     */
    public PendingIntent getPendingIntent(int requestCode, int flags)
    {
        return mBuilder.getPendingIntent(requestCode, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
