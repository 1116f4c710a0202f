/*
 * The example: plays the host. It sets SDK_INT to 36 (the device is Android 16), loads the class
 * named in xposed_init as the Xposed framework does, loads it into Edge, then posts downloads as
 * Edge would, fires Close and Open, and prints what was posted and what is left.
 * Run it with: mvn -q test -Dtest=Example
 */
package io.github.lanrerio.edgefluiddl;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;

import com.android.providers.media.MediaProvider;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The package name the module hooks; loading with any other name, such as Chrome in
     * ModuleTest, hooks nothing.
     */
    static final String EDGE = "com.microsoft.emmx";

    /** What the framework does in a process: loads the class named in xposed_init and calls it. */
    static void loadModule(String packageName) throws Throwable {
        String name;
        // The resource holds a class name; trim drops the trailing newline so Class.forName gets
        // the bare name.
        try (InputStream in = Example.class.getResourceAsStream("/assets/xposed_init")) {
            name = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.processName = packageName;
        // The test class loader lets the module find the NotificationManager whose posting methods
        // run the recorded hooks. Class.forName with true runs the module's static initializers,
        // then its no-arg constructor and handleLoadPackage.
        param.classLoader = Example.class.getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(name, true, param.classLoader)
                .getDeclaredConstructor().newInstance()).handleLoadPackage(param);
    }

    /** The device: SDK_INT 36 and a media provider holding the given downloads. */
    static void device(Object... nameModifiedMime) {
        // This must be set before loadModule, because the module checks SDK_INT at load time and
        // skips on 35 or lower.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The arguments come in triples of name, date_modified and MIME type. The middle one must
        // be a Long, as in 1000L; a plain 1000 throws ClassCastException, and a count that is not
        // a multiple of three runs past the array.
        for (int i = 0; i < nameModifiedMime.length; i += 3) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, (String) nameModifiedMime[i]);
            v.put(MediaStore.MediaColumns.DATE_MODIFIED, (Long) nameModifiedMime[i + 1]);
            v.put(MediaStore.MediaColumns.MIME_TYPE, (String) nameModifiedMime[i + 2]);
            // Rows get _id 1, 2, … in insertion order.
            app().getContentResolver().insert(MediaStore.Downloads.getContentUri("external"), v);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static NotificationManager nm() {
        return app().getSystemService(NotificationManager.class);
    }

    /** A download notification as Edge builds it. */
    static Notification.Builder download(String channel, String title) {
        // The title is the file name that the module looks up in DISPLAY_NAME; the channel decides
        // whether the module rewrites the notification at all.
        return new Notification.Builder(app(), channel)
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title);
    }

    /** The view intent inside the chooser that the Open action starts first. */
    static Intent openedView(Notification n) {
        // actions[0] is Open. Its first saved intent is the chooser, and the second starts
        // OpenProxyActivity. This throws on a notification the module left without actions.
        Intent chooser = shadowOf(n.actions[0].actionIntent).getSavedIntents()[0];
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    static void fire(Notification.Action action) throws Exception {
        action.actionIntent.send();
        // Broadcasts from send() run on the main looper, so without idle() a Close would not yet
        // have cancelled anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String what, Notification n) {
        // EXTRA_PROGRESS reads 0 when no progress was set, so only dl/1 shows 42.
        StringBuilder s = new StringBuilder(what + ": channel=" + n.getChannelId()
                + " ongoing=" + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + " progress=" + n.extras.getInt(Notification.EXTRA_PROGRESS) + " actions=");
        for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
            s.append('[').append(a.title).append(']');
        }
        // Only rewritten notifications carry actions, so openedView is called just for them.
        if (n.actions != null) {
            Intent view = openedView(n);
            s.append(" open uri=").append(view.getData()).append(" mime=").append(view.getType());
        }
        System.out.println(s);
    }

    private static void printLeft(String after) {
        StringBuilder s = new StringBuilder("showing after " + after + ":");
        for (StatusBarNotification sbn : nm().getActiveNotifications()) {
            // A notification posted without a tag prints as null/id.
            s.append(" ").append(sbn.getTag()).append('/').append(sbn.getId());
        }
        System.out.println(s);
    }

    @Test
    public void run() throws Throwable {
        device("report.pdf", 1000L, "text/plain", "report.pdf", 2000L, "application/pdf");
        loadModule(EDGE);

        // An in-progress download on the downloads channel stays as posted, with no actions.
        nm().notify("dl", 1, download("downloads", "movie.mp4").setProgress(100, 42, false).build());
        // The package argument is not kept, so this notification lands under dl/2.
        nm().notifyAsPackage(EDGE, "dl", 2, download("completed_downloads", "report.pdf").build());
        print("posted dl/1", shadowOf(nm()).getNotification("dl", 1));
        print("posted dl/2", shadowOf(nm()).getNotification("dl", 2));

        // actions[1] is Close; it cancels dl/2 and leaves dl/1 showing.
        fire(shadowOf(nm()).getNotification("dl", 2).actions[1]);
        printLeft("Close on dl/2");

        // With no tag, Close has to cancel under a null tag.
        nm().notify(3, download("completed_downloads", "report.pdf").build());
        Notification third = shadowOf(nm()).getNotification(3);
        print("posted null/3", third);
        fire(third.actions[0]);
        Intent[] started = shadowOf(third.actions[0].actionIntent).getSavedIntents();
        System.out.println("Open started: " + started[0].getAction() + ", then "
                + started[1].getComponent().getClassName());
        // A PendingIntent does not start activities under Robolectric, so the proxy is built from
        // the saved intent. Its setup cancels null/3 and finishes.
        Robolectric.buildActivity(OpenProxyActivity.class, started[1]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        printLeft("Open on null/3");

        // The module logs through XposedBridge.log, which writes under the tag "Xposed".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed")) {
            System.out.println("log: " + item.msg);
        }
    }
}
