/*
 * Stand-in for the Xposed framework (API 82), which no registry serves: the application of the
 * process the module runs in.
 */
package android.app;

public final class AndroidAppHelper {
    private AndroidAppHelper() {}

    public static Application currentApplication() {
        return ActivityThread.currentApplication();
    }
}
