package app.storage2;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

/**
 * Background asynchronous task.
 */
public abstract class BackgroundTask implements WeakHandler.MessageListener {
    /**
     * Runnable.
     */
    private TaskRunnable taskRunnable;
    /**
     * Asynchronous task cancelled state.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Asynchronous task executed flag.
     */
    private final AtomicBoolean executed = new AtomicBoolean();
    /**
     * Thread name.
     */
    private final String threadName;
    /**
     * Main handler.
     */
    private final Handler handler;

    /**
     * Creates background task with the given thread name.
     */
    public BackgroundTask(final String threadName) {
        this.threadName = threadName;
        this.handler = new WeakHandler(this);
    }

    /**
     * Runs in background and notifies the main thread.
     */
    private void runAndNotify() {
        try {
            // We are called from the "task runnable" thread by now.
            this.doInBackground();
        } catch (Throwable e) {
            try {
                // Set cancelled flag on error.
                this.cancelled.set(true);
                // Logged rather than rethrown; finally still sends the done message.
                Logger.error(e);
                return;
            } finally {
                // Notify the main thread.
                this.handler.sendEmptyMessage(1);
            }
        }
        // Notify the main thread.
        this.handler.sendEmptyMessage(1);
    }

    @Override
    public void onMessage2(final WeakHandler handler, final Message msg) {
        // 0 carries results from publishResult, 1 marks the end of the task.
        switch (msg.what) {
            case 0:
                // Result posted by publishResult().
                this.onResult(msg.obj);
                break;
            case 1:
                // Task done.
                if (this.isCancelled()) {
                    this.onCancelled();
                } else {
                    this.onSuccess();
                }
                break;
        }
    }

    /**
     * Cancels task execution.
     */
    public final void cancel() {
        // Set before the interrupt so doInBackground sees the flag once woken.
        this.cancelled.set(true);
        final TaskRunnable runnable = this.taskRunnable;
        if (runnable != null) {
            // Null before start2(); the interrupt only reaches code that sleeps, waits or checks
            // interruption.
            runnable.interrupt();
        }
    }

    /**
     * Performs actual operation in the alternate thread.
     */
    protected abstract void doInBackground();

    /**
     * Starts task execution on the background thread.
     *
     * @return {@code false} if task was already executed (and cannot be restarted) or {@code true} otherwise.
     */
    public final boolean start2() {
        // A separate get and set, so two threads calling at once could both start.
        if (this.executed.get()) {
            Logger.warn(this.threadName, "Cannot execute task: a task can be executed only once");
            return false;
        }

        this.executed.set(true);
        // Runs before the thread exists, so it precedes doInBackground.
        this.onPreExecute(); // called from the calling thread
        this.taskRunnable = new TaskRunnable(this);
        new Thread(this.taskRunnable, this.threadName).start();
        return true;
    }

    /**
     * Checks status of the asynchronous task.
     *
     * @return {@code true} if task has been cancelled or {@code false} otherwise.
     */
    public final boolean isCancelled() {
        return this.cancelled.get();
    }

    /**
     * Called on task cancellation: after execution.
     */
    protected void onCancelled() {
        // default no-op implementation
    }

    /**
     * Called before actual operation performed.
     */
    protected void onPreExecute() {
        // default no-op implementation
    }

    /**
     * Called in the main thread if {@link #publishResult(Object)} called.
     */
    protected void onResult(final Object result) {
        // default no-op implementation
    }

    /**
     * Called after actual operation performed.
     */
    protected void onSuccess() {
        // default no-op implementation
    }

    /**
     * Posts a result to the main thread, where it is passed to {@link #onResult(Object)}.
     */
    protected final void publishResult(final Object result) {
        // Results arrive on the main thread in posting order, before the done message.
        this.handler.obtainMessage(0, result).sendToTarget();
    }

    /**
     * Runnable that runs the task on the background thread.
     */
    public static class TaskRunnable implements Runnable {

        private final String logTag;
        private BackgroundTask task;
        private Thread thread;

        public TaskRunnable(BackgroundTask task) {
            this.task = task;
            this.thread = null;
            this.logTag = task.threadName;
        }

        public final void interrupt() {
            final Thread t;
            // Locked because run() sets and clears the thread on another thread.
            synchronized (this) {
                t = this.thread;
            }
            if (t != null) {
                Logger.info(this.logTag, "interrupt: " + t);
                try {
                    t.interrupt();
                } catch (final Throwable e) {
                    Logger.error(e);
                }
            }
        }

        @Override
        public void run() {
            synchronized (this) {
                this.thread = Thread.currentThread();
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            final BackgroundTask t = this.task;
            if (t != null) {
                Logger.info(this.logTag, "started: " + this.thread);
                final long startTime = System.currentTimeMillis();
                t.runAndNotify();
                final long timeRunning = System.currentTimeMillis() - startTime;
                Logger.info(this.logTag, "finished: " + this.thread + ", runningTime=" + timeRunning + "ms");
                // Released so the runnable does not keep the task alive after it ends.
                this.task = null;
            }
            synchronized (this) {
                this.thread = null;
            }
        }
    }
}
