/*
 * Sits above the chooser started by the Open action; it fires the close broadcast passed in its
 * extras and finishes at once.
 */
package io.github.lanrerio.edgefluiddl;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;

/**
 * 跳板：发送 cancel 中的 PendingIntent（关闭下载通知）后立即结束。
 */
public class OpenProxyActivity extends Activity {

    static final String EXTRA_CANCEL = "cancel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra skips the broadcast, and send failures are ignored.
        PendingIntent cancel = getIntent().getParcelableExtra(EXTRA_CANCEL);
        if (cancel != null) {
            try {
                cancel.send();
            } catch (Throwable ignored) {}
        }
        finish();
    }
}
