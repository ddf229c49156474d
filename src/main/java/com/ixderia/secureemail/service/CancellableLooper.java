/*
 * Worker loop meant to run through an ExecutorService rather than Thread.start: run calls init
 * once and then repeats loop while the state stays ONGOING. cancel sets CANCELED and cancels the
 * submitted Future with interruption.
 */
package com.ixderia.secureemail.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class CancellableLooper extends Thread {
    public static final int CANCELED = 2;
    public static final int ONGOING = 1;
    public static final int STATE_NOT_STARTED = 0;
    public static final int STOPPED = 3;
    private Future<?> mFuture;
    private volatile int mState = STATE_NOT_STARTED;

    public CancellableLooper(String name) {
        super(name);
    }

    protected abstract void init();

    protected abstract void loop();

    public void run() {
        synchronized (this) {
            // The lock makes a cancel that arrives before run starts win, so init is skipped. A
            // cancel during loop lets the current iteration finish before the while test exits.
            if (this.mState == CANCELED) {
                return;
            }
            this.mState = ONGOING;
        }
        init();
        while (this.mState == ONGOING) {
            loop();
        }
    }

    public int getCurrentState() {
        return this.mState;
    }

    public synchronized void cancel() {
        this.mState = CANCELED;
        if (this.mFuture != null) {
            this.mFuture.cancel(true);
        }
    }

    public synchronized void start(ExecutorService exec) {
        this.mFuture = exec.submit(this);
    }
}
