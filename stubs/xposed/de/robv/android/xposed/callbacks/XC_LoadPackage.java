/*
 * Stand-in for the Xposed framework (API 82), which no registry serves: what the framework tells a
 * module about the package being loaded.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
