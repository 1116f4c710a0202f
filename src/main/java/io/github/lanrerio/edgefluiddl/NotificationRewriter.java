/*
 * Rewrites Edge download notifications before they are posted: rewrite sends completed-channel
 * notifications to a rebuild with Open and Close actions and in-progress ones to a progress-style
 * rebuild, returning null when the original should stay. Newer platform APIs (ProgressStyle,
 * promoted ongoing, short critical text) are reached by reflection, and the resolved Class and
 * Method objects are cached in static fields reused by later calls. A receiver registered once per
 * process cancels completed notifications when Close is pressed, and a marker extra stops an
 * already rebuilt notification from being rebuilt again.
 */
package io.github.lanrerio.edgefluiddl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;

/**
 * 将 Edge 的下载通知重写为进度胶囊风格。
 * 反射解析不到新样式时一律返回 null，等同于不改动，安全降级。
 */
final class NotificationRewriter {

    static final String TARGET_PACKAGE = "com.microsoft.emmx";
    /**
     * The close PendingIntent targets this action at the Edge package, and the receiver from
     * ensureCloseReceiver listens for it there.
     */
    static final String ACTION_CLOSE = "io.github.lanrerio.edgefluiddl.action.CLOSE_DOWNLOAD";

    private static final String CHANNEL_DOWNLOADING = "downloads";
    private static final String CHANNEL_COMPLETED = "completed_downloads";
    /**
     * Set on each rebuilt notification so that if it passes through the hook again, rewrite
     * returns null at once instead of rebuilding it a second time.
     */
    private static final String EXTRA_REWRITTEN = "io.github.lanrerio.edgefluiddl.rewritten";
    static final int MIN_SDK = 36;
    private static final long COMPLETED_TIMEOUT_MS = 60_000;

    private static final String MODULE_PACKAGE = "io.github.lanrerio.edgefluiddl";
    private static final String PROXY_ACTIVITY =
            "io.github.lanrerio.edgefluiddl.OpenProxyActivity";

    /**
     * logFailure decrements this, so at most three failure messages are written per process and
     * later ones are dropped.
     */
    private static int sFailLogBudget = 3;
    /**
     * Lets rebuildProgress log only when the whole percentage changes, not on every progress
     * update.
     */
    private static int sLastLoggedPct = -1;
    /**
     * Set only after a registration succeeds, so a failed registration is retried on the next
     * completed notification.
     */
    private static boolean sCloseReceiverReady;

    /**
     * Reflection cache filled lazily on the first successful lookup and reused afterwards.
     */
    private static Class<?> sProgressStyleClass;
    private static Method sStyleSetProgress;
    private static Method sStyleSetIndeterminate;
    private static Method sStyleSetTrackerIcon;
    private static Method sBuilderSetPromoted;
    private static Method sBuilderSetShortCritical;

    private NotificationRewriter() {}

    /** @return 重写后的通知，null 表示保持原样 */
    static Notification rewrite(Notification n, Context ctx, int id, String tag) {
        // Returns null for a null context, an API level below 36, an already marked notification,
        // a group summary, or any channel other than the two download channels; any Throwable is
        // logged within the budget and also gives null.
        if (n == null || ctx == null || Build.VERSION.SDK_INT < MIN_SDK) {
            return null;
        }
        try {
            Bundle extras = n.extras;
            if (extras != null && extras.getBoolean(EXTRA_REWRITTEN, false)) {
                return null;
            }
            // 组摘要通知不处理
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                return null;
            }
            String ch = channelIdOf(n);
            // The completed channel is checked first and needs no progress extra.
            if (CHANNEL_COMPLETED.equals(ch)) {
                return rebuildCompleted(n, ctx, id, tag);
            }
            if (!CHANNEL_DOWNLOADING.equals(ch)) {
                return null;
            }
            // A downloads-channel notification without EXTRA_PROGRESS has no bar to convert, so it
            // is left as posted.
            if (extras == null || !extras.containsKey(Notification.EXTRA_PROGRESS)) {
                return null;
            }
            return rebuildProgress(n, ctx, extras);
        } catch (Throwable t) {
            logFailure(t);
            return null;
        }
    }

    // ---------------------------------------------------------------- 进行中

    private static Notification rebuildProgress(
            Notification n, Context ctx, Bundle extras) {
        // A missing or non-positive max is turned into an indeterminate bar out of 100, which
        // gives pct 0.
        int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0);
        int cur = extras.getInt(Notification.EXTRA_PROGRESS, 0);
        boolean indeterminate = extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false);
        if (max <= 0) {
            max = 100;
            indeterminate = true;
        }
        // The long cast keeps cur * 100 from overflowing int: cur 50 000 000 of max 200 000 000
        // gives 5 000 000 000 / 200 000 000 = 25; the clamps below hold pct to 0..100 when cur is
        // out of range.
        int pct = indeterminate ? 0 : (int) ((long) cur * 100 / max);
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;

        Object style = newProgressStyle(pct, indeterminate);
        if (!(style instanceof Notification.Style)) {
            return null; // 反射不到新样式 → 降级不改
        }

        // recoverBuilder starts from the posted notification, so its existing content carries over
        // and only what is set below changes.
        Notification.Builder b = Notification.Builder.recoverBuilder(ctx, n);
        b.setStyle((Notification.Style) style);
        b.setProgress(max, cur, indeterminate);
        // Repeated progress updates then do not alert each time.
        b.setOnlyAlertOnce(true);
        b.setOngoing(true);
        // Chip text is the percentage, e.g. pct 25 gives "下载 25%", or a fixed label when
        // indeterminate; unlike the promotion request below, a failure here does not abort the
        // rewrite.
        setShortCriticalText(b, indeterminate ? "下载中" : "下载 " + pct + "%");
        if (!setRequestPromotedOngoing(b, true)) {
            return null; // 升不了级不改，避免把抽屉通知改成胶囊样式却无胶囊
        }

        Notification out = b.build();
        markRewritten(out);
        if (pct != sLastLoggedPct) {
            sLastLoggedPct = pct;
            log("progress " + cur + "/" + max);
        }
        return out;
    }

    // ---------------------------------------------------------------- 已完成

    private static Notification rebuildCompleted(
            Notification n, Context ctx, int id, String tag) {
        // The receiver is registered before the actions exist so Close has a listener. Unlike
        // rebuildProgress, a missing ProgressStyle or failed promotion does not abort; the
        // notification is still rebuilt ongoing, with a full bar only when the style exists.
        ensureCloseReceiver(ctx);
        CharSequence titleCs = n.extras == null
                ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
        String title = titleCs == null ? "" : titleCs.toString();
        // The title is matched as the file's display name; an empty title or no match leaves uri
        // null, and Open then shows a chooser with no data.
        Uri uri = resolveMediaUri(ctx, title);

        // 无图标 Action 构建失败时退到 1x1 位图
        Notification.Action open = buildAction(
                ctx, "打开", openPendingIntent(ctx, uri, title, id, tag));
        Notification.Action close = buildAction(
                ctx, "关闭", closePendingIntent(ctx, id, tag));
        // Both actions are required; if either cannot be built, the notification stays as posted.
        if (open == null || close == null) {
            return null;
        }

        Notification.Builder b = Notification.Builder.recoverBuilder(ctx, n);
        // Alerting is allowed so the completion itself can alert, and auto-cancel is off so
        // tapping the body does not dismiss it.
        b.setOnlyAlertOnce(false);
        b.setAutoCancel(false);
        b.setOngoing(true);
        Object style = newProgressStyle(100, false);
        if (style instanceof Notification.Style) {
            b.setStyle((Notification.Style) style);
            b.setProgress(100, 100, false);
        }
        setShortCriticalText(b, "下载完成");
        setRequestPromotedOngoing(b, true);
        b.setTimeoutAfter(COMPLETED_TIMEOUT_MS); // 防遗留 ongoing 胶囊长驻屏幕

        Notification out = b.build();
        // Assigned after build, replacing any actions the original carried with exactly these two.
        out.actions = new Notification.Action[]{open, close};
        markRewritten(out);
        log("completed id=" + id + " uri=" + uri);
        return out;
    }

    /**
     * Tries an action with a null icon first; if the builder throws, retries once with the cached
     * 1x1 bitmap icon and returns null if that icon is unavailable or the retry also throws.
     */
    private static Notification.Action buildAction(
            Context ctx, String label, PendingIntent intent) {
        try {
            return new Notification.Action.Builder(null, label, intent).build();
        } catch (Throwable e) {
            Icon fallback = fallbackActionIcon();
            if (fallback == null) return null;
            try {
                return new Notification.Action.Builder(fallback, label, intent).build();
            } catch (Throwable e2) {
                logFailure(e2);
                return null;
            }
        }
    }

    private static PendingIntent openPendingIntent(
            Context ctx, Uri uri, String title, int id, String tag) {
        String mime = "*/*";
        if (uri != null) {
            try {
                String t = ctx.getContentResolver().getType(uri);
                if (t != null) mime = t;
            } catch (Throwable ignored) {}
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        if (uri != null) {
            view.setDataAndType(uri, mime);
            // Read access is granted on the view intent, with ClipData carrying the uri, and again
            // on the chooser so the app picked there can open the content uri.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                view.setClipData(ClipData.newRawUri(title, uri));
            } catch (Throwable ignored) {}
        }
        Intent chooser = Intent.createChooser(view, "选择打开方式");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Mixing the id, a constant and the tag hash gives each notification its own request code;
        // otherwise FLAG_UPDATE_CURRENT would overwrite the extras of another notification's
        // PendingIntent whose intent matches except for extras.
        int unique = id ^ 0x51D010 ^ (tag == null ? 0 : tag.hashCode());
        // 代理 Activity 位于栈顶：发出关闭通知的广播后结束，露出下层的 chooser
        Intent proxy = new Intent();
        proxy.setClassName(MODULE_PACKAGE, PROXY_ACTIVITY);
        proxy.putExtra(OpenProxyActivity.EXTRA_CANCEL, closePendingIntent(ctx, id, tag));
        proxy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivities(ctx, unique,
                new Intent[]{chooser, proxy},
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Each completed notification calls this twice, once for Close and once for the proxy extra;
     * with the same request code and intent, both calls yield the same PendingIntent.
     */
    private static PendingIntent closePendingIntent(
            Context ctx, int id, String tag) {
        Intent close = new Intent(ACTION_CLOSE).setPackage(TARGET_PACKAGE);
        close.putExtra("id", id);
        if (tag != null) close.putExtra("tag", tag);
        int unique = id ^ 0x51D020 ^ (tag == null ? 0 : tag.hashCode());
        return PendingIntent.getBroadcast(ctx, unique, close,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 在 Edge 进程内注册关闭按钮的广播接收器 */
    private static synchronized void ensureCloseReceiver(Context ctx) {
        // The flag is read under the class lock of this synchronized static method, so concurrent
        // completed notifications cannot register twice.
        if (sCloseReceiverReady) return;
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    int id = intent.getIntExtra("id", -1);
                    NotificationManager nm = (NotificationManager)
                            c.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A missing id extra reads as -1 and the broadcast is ignored.
                    if (id < 0 || nm == null) return;
                    String tag = intent.getStringExtra("tag");
                    // Cancels with the tag when one was sent, matching a notification posted with
                    // a tag.
                    if (tag != null) nm.cancel(tag, id);
                    else nm.cancel(id);
                } catch (Throwable t) {
                    logFailure(t);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CLOSE);
        try {
            // Registered as not exported; if this five-argument overload throws, the two-argument
            // form is tried.
            ctx.registerReceiver(r, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
            sCloseReceiverReady = true;
        } catch (Throwable t) {
            try {
                ctx.registerReceiver(r, filter);
                sCloseReceiverReady = true;
            } catch (Throwable t2) {
                logFailure(t2);
            }
        }
    }

    /**
     * Queries the external MediaStore downloads for rows whose display name equals the title,
     * newest modified first, and builds a content uri from the first row's id. No title, no row or
     * a failed query gives null, and the cursor is closed in finally on every path.
     */
    private static Uri resolveMediaUri(Context ctx, String title) {
        if (title == null || title.isEmpty()) return null;
        Cursor c = null;
        try {
            Uri base = MediaStore.Downloads.getContentUri("external");
            c = ctx.getContentResolver().query(base, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{title}, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(base, c.getLong(0));
            }
        } catch (Throwable t) {
            logFailure(t);
        } finally {
            if (c != null) {
                try { c.close(); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- 反射桥

    private static Object newProgressStyle(int pct, boolean indeterminate) {
        // A failure loading the class, constructing it or calling the two required setters returns
        // null, which callers treat as unsupported; clearing the tracker icon is best-effort.
        try {
            Class<?> cls = sProgressStyleClass;
            if (cls == null) {
                cls = Class.forName("android.app.Notification$ProgressStyle");
                sProgressStyleClass = cls;
            }
            Object style = cls.getConstructor().newInstance();
            if (sStyleSetProgress == null) {
                sStyleSetProgress = cls.getMethod("setProgress", int.class);
            }
            // 取值为 0..100 的百分比
            sStyleSetProgress.invoke(style, pct);
            if (sStyleSetIndeterminate == null) {
                sStyleSetIndeterminate = cls.getMethod("setProgressIndeterminate", boolean.class);
            }
            sStyleSetIndeterminate.invoke(style, indeterminate);
            try {
                // null：不显示跟踪图标
                if (sStyleSetTrackerIcon == null) {
                    sStyleSetTrackerIcon = cls.getMethod("setProgressTrackerIcon", Icon.class);
                }
                // The one-element array passes a single null argument; a bare null would be read
                // as an empty argument array.
                sStyleSetTrackerIcon.invoke(style, new Object[]{null});
            } catch (Throwable ignored) {}
            return style;
        } catch (Throwable t) {
            logFailure(t);
            return null;
        }
    }

    /**
     * Looks up the method on the builder's runtime class and caches it; the boolean result lets
     * rebuildProgress abandon the rewrite when promotion is unavailable.
     */
    private static boolean setRequestPromotedOngoing(Notification.Builder b, boolean value) {
        try {
            if (sBuilderSetPromoted == null) {
                sBuilderSetPromoted = b.getClass()
                        .getMethod("setRequestPromotedOngoing", boolean.class);
            }
            sBuilderSetPromoted.invoke(b, value);
            return true;
        } catch (Throwable t) {
            logFailure(t);
            return false;
        }
    }

    /**
     * Same lookup and cache as above, but failures are swallowed without logging and do not affect
     * the rewrite.
     */
    private static void setShortCriticalText(Notification.Builder b, String text) {
        try {
            if (sBuilderSetShortCritical == null) {
                sBuilderSetShortCritical = b.getClass()
                        .getMethod("setShortCriticalText", String.class);
            }
            sBuilderSetShortCritical.invoke(b, text);
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------- 公共工具

    private static Icon sFallbackActionIcon;
    /**
     * If bitmap creation fails, the field stays null and creation is tried again on the next call.
     */
    private static Icon fallbackActionIcon() {
        if (sFallbackActionIcon == null) {
            try {
                sFallbackActionIcon = Icon.createWithBitmap(
                        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            } catch (Throwable t) {
                logFailure(t);
            }
        }
        return sFallbackActionIcon;
    }

    private static void markRewritten(Notification n) {
        if (n.extras != null) {
            n.extras.putBoolean(EXTRA_REWRITTEN, true);
        }
    }

    /**
     * A failure here becomes null, which rewrite treats as a non-download channel.
     */
    private static String channelIdOf(Notification n) {
        try {
            return n.getChannelId();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void log(String msg) {
        XposedBridge.log("[Edgefluiddl] " + msg);
    }

    private static void logFailure(Throwable t) {
        if (sFailLogBudget > 0) {
            sFailLogBudget--;
            log("skip: " + t);
        }
    }
}
