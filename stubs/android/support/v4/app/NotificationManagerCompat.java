package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

/** Stand-in for the support library's NotificationManagerCompat: hands on to NotificationManager. */
public class NotificationManagerCompat
{
    private final NotificationManager mManager;

    private NotificationManagerCompat(NotificationManager manager)
    {
        mManager = manager;
    }

    public static NotificationManagerCompat from(Context context)
    {
        return new NotificationManagerCompat((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public boolean areNotificationsEnabled()
    {
        return mManager.areNotificationsEnabled();
    }
}
