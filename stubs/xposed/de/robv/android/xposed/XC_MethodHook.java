/*
 * Stand-in for the Xposed framework (API 82), which no registry serves: a callback run before a
 * hooked method, which may change the arguments the method then gets.
 */
package de.robv.android.xposed;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Object[] args;
    }
}
