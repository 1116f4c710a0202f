/*
 * Stand-in for the Xposed framework (API 82), which no registry serves: finds a method through the
 * given ClassLoader and records the callback in XposedBridge's hook table.
 */
package de.robv.android.xposed;

import java.lang.reflect.Method;

public final class XposedHelpers {
    private XposedHelpers() {}

    /** The last argument is the callback; those before it are the parameter types. */
    public static void findAndHookMethod(String className, ClassLoader classLoader,
            String methodName, Object... parameterTypesAndCallback) throws ReflectiveOperationException {
        int n = parameterTypesAndCallback.length - 1;
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < n; i++) {
            types[i] = (Class<?>) parameterTypesAndCallback[i];
        }
        Method m = Class.forName(className, false, classLoader).getDeclaredMethod(methodName, types);
        XposedBridge.hookMethod(m, (XC_MethodHook) parameterTypesAndCallback[n]);
    }
}
