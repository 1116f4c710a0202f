/*
 * Runs before each hooked posting call and replaces the first Notification argument when the
 * rewriter returns one. The id and tag are taken by type: the last Integer and the last String, so
 * for notifyAsPackage the tag wins over the package name.
 */
package io.github.lanrerio.edgefluiddl;

import android.app.AndroidAppHelper;
import android.app.Notification;

import de.robv.android.xposed.XC_MethodHook;

final class NotifyHook extends XC_MethodHook {
    @Override
    protected void beforeHookedMethod(MethodHookParam param) {
        Object[] args = param.args;
        if (args == null) return;
        int id = -1;
        String tag = null;
        for (Object a : args) {
            if (a instanceof Integer) {
                id = (Integer) a;
            } else if (a instanceof String) {
                tag = (String) a;
            }
        }
        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof Notification)) continue;
            Notification replacement = NotificationRewriter.rewrite(
                    (Notification) args[i],
                    AndroidAppHelper.currentApplication(), id, tag);
            if (replacement != null) {
                args[i] = replacement;
            }
            // Only the first Notification argument is considered.
            break;
        }
    }
}
