/*
 * Installs hooks only in the Edge process on API level 36 or higher, putting one shared NotifyHook
 * on three NotificationManager posting methods so each notification Edge posts passes through the
 * rewriter first. A non-matching package or older system skips everything.
 */
package io.github.lanrerio.edgefluiddl;

import android.app.Notification;
import android.os.Build;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class Module implements IXposedHookLoadPackage {

    @Override
    public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam param) {
        if (param == null || !NotificationRewriter.TARGET_PACKAGE.equals(param.packageName)) {
            return;
        }
        if (Build.VERSION.SDK_INT < NotificationRewriter.MIN_SDK) {
            XposedBridge.log("[Edgefluiddl] Android 16+ required, skipped");
            return;
        }

        ClassLoader cl = param.classLoader;
        NotifyHook hook = new NotifyHook();
        // NotificationManager.notify/notifyAsPackage 的参数类型
        hookNotify(cl, "notify", int.class, Notification.class, hook);
        // Each overload is hooked separately, so a signature missing on this system fails alone.
        hookNotify(cl, "notify", String.class, int.class,
                Notification.class, hook);
        hookNotify(cl, "notifyAsPackage", String.class, String.class, int.class,
                Notification.class, hook);

        XposedBridge.log("[Edgefluiddl] hooked " + param.processName);
    }

    private static void hookNotify(ClassLoader cl, String name, Object... params) {
        try {
            // Any Throwable is logged and swallowed, so a failed hook never aborts package
            // loading.
            XposedHelpers.findAndHookMethod(
                    "android.app.NotificationManager", cl, name, params);
        } catch (Throwable t) {
            XposedBridge.log("[Edgefluiddl] hook " + name + " failed: " + t);
        }
    }
}
