/*
 * Delays a single callback through a main-Looper Handler. startTimer reposts one shared Runnable
 * and stopTimer withdraws it, so at most one onFinish is ever pending.
 */
package com.velveria.pclinklibrary.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One-shot timer: onFinish runs once, on the main thread, when the delay has passed after
 * startTimer, unless stopTimer came first.
 */
public class StopTimer {

    public interface onResult {
        void onFinish();
    }

    private final int delayMillis;
    private final onResult listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            listener.onFinish();
        }
    };

    public StopTimer(final int delayMillis, final onResult listener) {
        this.delayMillis = delayMillis;
        this.listener = listener;
    }

    public void startTimer() {
        // Withdrawing the pending run first makes a second start push the deadline back instead of
        // queueing a second onFinish.
        handler.removeCallbacks(finish);
        handler.postDelayed(finish, delayMillis);
    }

    public void stopTimer() {
        handler.removeCallbacks(finish);
    }
}
