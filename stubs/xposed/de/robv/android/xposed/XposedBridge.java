/*
 * Stand-in for the Xposed framework (API 82), which no registry serves: logs to Android's log and
 * holds the hook table. A caller of a hooked method (the device stand-in) runs its hooks through
 * callBeforeHooks, then the original method with the arguments as the hooks left them.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Member;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Runs each hook of the method on the arguments; a hook that throws is logged and skipped. */
    static Object[] callBeforeHooks(Member method, Object... args) {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.args = args;
        for (XC_MethodHook hook : HOOKS.getOrDefault(method, List.of())) {
            try {
                hook.beforeHookedMethod(param);
            } catch (Throwable t) {
                log("hook of " + method + " threw: " + t);
            }
        }
        return param.args;
    }
}
