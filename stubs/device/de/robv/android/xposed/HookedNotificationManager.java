/*
 * Stand-in for the device, where the Xposed framework sits under every call of a hooked method:
 * Robolectric's NotificationManager, whose posting methods first run the hooks that the Xposed
 * stand-in recorded for them, then post with the arguments as the hooks left them. Registered in
 * robolectric.properties.
 */
package de.robv.android.xposed;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class HookedNotificationManager extends ShadowNotificationManager {

    @Implementation
    @Override
    protected void notify(int id, Notification notification) {
        Object[] a = hooks("notify", new Class<?>[]{int.class, Notification.class}, id, notification);
        super.notify((Integer) a[0], (Notification) a[1]);
    }

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        Object[] a = hooks("notify", new Class<?>[]{String.class, int.class, Notification.class},
                tag, id, notification);
        super.notify((String) a[0], (Integer) a[1], (Notification) a[2]);
    }

    /** Posts under the tag and id; Robolectric keeps no package apart. */
    @Implementation
    protected void notifyAsPackage(String pkg, String tag, int id, Notification notification) {
        Object[] a = hooks("notifyAsPackage",
                new Class<?>[]{String.class, String.class, int.class, Notification.class},
                pkg, tag, id, notification);
        super.notify((String) a[1], (Integer) a[2], (Notification) a[3]);
    }

    private static Object[] hooks(String name, Class<?>[] types, Object... args) {
        try {
            return XposedBridge.callBeforeHooks(
                    NotificationManager.class.getDeclaredMethod(name, types), args);
        } catch (NoSuchMethodException e) {
            return args;
        }
    }
}
