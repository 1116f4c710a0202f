/*
 * Stand-in for the Xposed framework (API 82), which no registry serves: the interface of a module
 * that the framework calls for each package it loads.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
