package com.ixderia.secureemail.service;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import java8.util.stream.StreamSupport;

/**
 * {@link BaseService} for executing actions in a single separate thread
 */
public class SingleThreadedExecutorService extends BaseService {

    private ExecutorService mExecutor;
    private LinkedList<Future<?>> mFutures;

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread runs submitted tasks one at a time, in submission order.
        mExecutor = Executors.newSingleThreadExecutor();
        mFutures = new LinkedList<>();
    }

    /**
     * Add task for execute
     *
     * @param runnable to run a task
     */
    protected synchronized void execute(Runnable runnable) {
        // Tasks submitted after shutdown are silently dropped.
        if (!mExecutor.isShutdown()) {
            for (Iterator<Future<?>> it = mFutures.iterator(); it.hasNext(); )
                if (it.next().isDone()) it.remove();
            mFutures.add(mExecutor.submit(runnable));
        }
    }


    @Override
    public synchronized void onKill() {
        super.onKill();
        if (shouldStopThreads()) {
            // shutdownNow interrupts the running task and discards queued ones.
            mExecutor.shutdownNow();
            StreamSupport.stream(mFutures).filter(it -> !it.isDone()).forEach(it -> it.cancel(true));
        }
    }

    @Override
    public void onDestroy() {
        onKill();
        super.onDestroy();
    }

    /**
     * Override this method for keep threads working after onDestroy call
     */
    public boolean shouldStopThreads() {
        return true;
    }
}
