/*
 * One test a job of the module, run as the host joins it (Example.loadModule), then the rules those
 * jobs rest on. Each test is a new Edge process on Android 16.
 */
package io.github.lanrerio.edgefluiddl;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import de.robv.android.xposed.XposedBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static io.github.lanrerio.edgefluiddl.Example.EDGE;
import static io.github.lanrerio.edgefluiddl.Example.nm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    @Before
    public void newProcess() {
        // HOOKS is static and outlives a test. Left uncleared, hooks from earlier tests would run
        // again on each post.
        ReflectionHelpers.<Map<?, ?>>getStaticField(XposedBridge.class, "HOOKS").clear();
        // The flag is reset so that each test's new application gets its own Close receiver;
        // otherwise Close would reach no receiver.
        ReflectionHelpers.setStaticField(NotificationRewriter.class, "sCloseReceiverReady", false);
        // These are the same rows as in Example, so the newest report.pdf is _id 2.
        Example.device("report.pdf", 1000L, "text/plain", "report.pdf", 2000L, "application/pdf");
    }

    private static Notification completed(String title) {
        // Only the completed_downloads channel is rewritten.
        return Example.download("completed_downloads", title).build();
    }

    private static Notification posted(String tag, int id) {
        // This gives null once the notification has been cancelled, which the Close and Open tests
        // rely on.
        return shadowOf(nm()).getNotification(tag, id);
    }

    private static List<String> logs() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed")) out.add(item.msg);
        return out;
    }

    @Test
    public void loadIntoEdgeHooksTheThreePostingMethods() throws Throwable {
        Example.loadModule(EDGE);
        nm().notify(1, completed("report.pdf"));
        nm().notify("t", 2, completed("report.pdf"));
        nm().notifyAsPackage(EDGE, "t", 3, completed("report.pdf"));

        // Two actions on each posting prove that all three posting methods were hooked.
        assertEquals(2, posted(null, 1).actions.length);
        assertEquals(2, posted("t", 2).actions.length);
        assertEquals(2, posted("t", 3).actions.length);
        // The hook message is the first log of the process.
        assertEquals("[Edgefluiddl] hooked " + EDGE, logs().get(0));
    }

    @Test
    public void hookedPostingHandsTagAndIdToTheRewriter() throws Throwable {
        Example.loadModule(EDGE);
        // An unrelated package name still gets rewritten, so the hook does not filter on the
        // package.
        nm().notifyAsPackage("some.package", "tag", 7, completed("report.pdf"));

        Notification n = posted("tag", 7);
        assertEquals(2, n.actions.length);
        Intent close = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        // The -1 default makes a missing id extra fail rather than match.
        assertEquals(7, close.getIntExtra("id", -1));
        assertEquals("tag", close.getStringExtra("tag"));
    }

    @Test
    public void inProgressDownloadIsPostedAsGivenWithoutProgressStyle() throws Throwable {
        Example.loadModule(EDGE);
        Notification given = Example.download("downloads", "movie.mp4").setProgress(100, 42, false).build();
        nm().notify("dl", 1, given);

        // assertSame shows the notification was posted as the same object, not replaced.
        assertSame(given, posted("dl", 1));
        assertEquals(0, given.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void completedDownloadGetsOpenAndCloseOnTheNewestMediaRow() throws Throwable {
        Example.loadModule(EDGE);
        nm().notify(2, completed("report.pdf"));

        Notification n = posted(null, 2);
        // The notification is ongoing and not auto-cancel, so it stays until Close, Open or the
        // 60,000 ms timeout.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(60_000, n.getTimeoutAfter());
        assertEquals("打开", n.actions[0].title);
        assertEquals("关闭", n.actions[1].title);
        assertEquals(2, n.actions.length);
        Intent view = Example.openedView(n);
        // This is _id 2, not 1: the newest of the two report.pdf rows by date_modified, carrying
        // its MIME type application/pdf rather than row 1's text/plain.
        assertEquals("content://media/external/downloads/2", String.valueOf(view.getData()));
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void closeCancelsThatNotificationByTag() throws Throwable {
        Example.loadModule(EDGE);
        nm().notify("t", 2, completed("report.pdf"));
        nm().notify(3, completed("report.pdf"));

        // Only t/2 is cancelled; null/3 stays posted.
        Example.fire(posted("t", 2).actions[1]);

        assertNull(posted("t", 2));
        assertTrue(posted(null, 3) != null);
    }

    @Test
    public void openStartsChooserAndProxyThatClosesTheNotification() throws Throwable {
        Example.loadModule(EDGE);
        nm().notify(4, completed("report.pdf"));
        Notification.Action open = posted(null, 4).actions[0];

        Example.fire(open);
        Intent[] started = shadowOf(open.actionIntent).getSavedIntents();
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Activity proxy = Robolectric.buildActivity(OpenProxyActivity.class, started[1]).setup().get();
        // Idling runs any main-looper work the proxy queued before the cancel is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(proxy.isFinishing());
        assertNull(posted(null, 4));
    }

    @Test
    public void anotherPackageOrSdkBelow36HooksNothing() throws Throwable {
        Example.loadModule("com.android.chrome");
        nm().notify(1, completed("report.pdf"));
        // With another package nothing is hooked, so the notification keeps no actions.
        assertNull(posted(null, 1).actions);

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        Example.loadModule(EDGE);
        nm().notify(2, completed("report.pdf"));
        assertNull(posted(null, 2).actions);
        // The list holding only this message shows that loading into Chrome logged nothing.
        assertEquals(List.of("[Edgefluiddl] Android 16+ required, skipped"), logs());
    }

    @Test
    public void rewrittenGroupSummaryOtherChannelAndBarlessDownloadsAreLeftAsPosted() throws Throwable {
        Example.loadModule(EDGE);
        nm().notify(1, completed("report.pdf"));
        // These are an already rewritten notification, a group summary, another channel and a
        // downloads-channel notification with no progress bar.
        Notification[] given = {
                posted(null, 1),
                Example.download("completed_downloads", "report.pdf")
                        .setGroup("g").setGroupSummary(true).build(),
                Example.download("other", "report.pdf").build(),
                Example.download("downloads", "report.pdf").build()};
        for (int i = 0; i < given.length; i++) {
            nm().notify(10 + i, given[i]);
        }
        // The single log line containing "completed" comes from the post of id 1, so none of the
        // four reposts gives another.
        assertEquals(1, logs().stream().filter(l -> l.contains("completed")).count());
        assertNull(posted(null, 11).actions);
    }

    @Test
    public void emptyOrUnmatchedTitleOpensWithNoData() throws Throwable {
        Example.loadModule(EDGE);
        // An empty title and a title with no matching row still get Open, but its view intent
        // carries no data URI.
        nm().notify(1, completed(""));
        nm().notify(2, completed("missing.zip"));

        assertNull(Example.openedView(posted(null, 1)).getData());
        assertNull(Example.openedView(posted(null, 2)).getData());
    }

    @Test
    public void closeWithoutIdCancelsNothingAndReceiverIsRegisteredOnce() throws Throwable {
        Example.loadModule(EDGE);
        nm().notify(1, completed("report.pdf"));
        nm().notify(2, completed("report.pdf"));

        // This Close has no id extra, so both notifications stay.
        Example.app().sendBroadcast(new Intent(NotificationRewriter.ACTION_CLOSE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, nm().getActiveNotifications().length);
        // Two posts leave one Close receiver, so registration happens once per process.
        assertEquals(1, shadowOf(Example.app()).getReceiversForIntent(
                new Intent(NotificationRewriter.ACTION_CLOSE)).size());
    }
}
