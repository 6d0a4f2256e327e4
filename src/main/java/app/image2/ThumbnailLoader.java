/*
 * Loads thumbnails into ImageViews on one background thread and hands each result back to the
 * handler's thread. loadImage tags a view with a transparent PendingDrawable carrying the URI and
 * queues a task; the worker takes the newest task, asks that task's ImageMemoryCache to decode it,
 * and posts it as MSG_COMPLETED. onMessage2 caches and shows the bitmap only if the view still
 * holds a PendingDrawable for the same URI, and recycles it otherwise. Tasks keep the cache and
 * view through weak references, and cancel, cancelAll and quit edit the queue under the thread's
 * lock.
 */
package app.image2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.widget.ImageView;

import app.storage2.WeakHandler;
import logging.Logger;
import lib.image.bitmap.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ThumbnailLoader extends ImageLoader implements WeakHandler.MessageListener {
    private static final int MSG_COMPLETED = 0;

    /**
     * The worker keeps this handler only through a WeakReference.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private final ThumbnailThread thread = new ThumbnailThread(handler);

    public ThumbnailLoader() {
        // The worker starts with the loader and ends when clear calls quit.
        thread.start();
    }

    @Override
    public void onMessage2(WeakHandler dis, Message msg) {
        // Acts only on messages that come from this loader's own handler.
        if (dis == handler) {
            if (msg.what == MSG_COMPLETED) {
                LoadTask task = (LoadTask)msg.obj;
                // Drops the Message's hold on the task and its bitmap.
                msg.obj = null;
                if (task != null) {
                    ImageMemoryCache callback = (ImageMemoryCache)task.callbackRef.get();
                    ImageView imageView = (ImageView)task.viewRef.get();
                    if (callback != null && imageView != null) {
                        Drawable drawable = imageView.getDrawable();
                        // If loadImage has since put another URI or another drawable on the view,
                        // the bitmap no longer belongs there.
                        if (drawable instanceof PendingDrawable && task.uri.equals(((PendingDrawable)drawable).getUri())) {
                            // Cached before it is shown, so a later request for the same URI can
                            // find it in the cache.
                            callback.put(task.uri, task.bitmap);
                            imageView.setImageBitmap(task.bitmap);
                        } else {
                            // the view no longer waits for this image
                            BitmapUtils.recycleBitmap(task.bitmap);
                        }
                    } else {
                        // The cache or the view was collected, or a cancel cleared the view
                        // reference, so nothing takes the bitmap.
                        BitmapUtils.recycleBitmap(task.bitmap);
                    }
                    task.bitmap = null;
                }
            }
        }
    }

    @Override
    public int cancelAllLoads() {
        return thread.cancelAll();
    }

    /**
     * loadFromCache
     * @return loadImage is required
     */
    @Override
    public boolean loadFromCache(String uri, ImageView imageView) {
        // Despite the name, no cache is read: it returns false only when the view already waits
        // for this same URI, which avoids queuing a duplicate load; a pending different URI is
        // cancelled and true is returned, as it is for a null view.
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof PendingDrawable) {
                String u = ((PendingDrawable)drawable).getUri();
                if (u == null || !u.equals(uri)) {
                    thread.cancel(imageView);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void loadImage(ImageMemoryCache cache, String uri, ImageView imageView) {
        // A null URI clears the view and queues nothing.
        if (uri == null) {
            imageView.setImageDrawable(null);
            return;
        }

        if (loadFromCache(uri, imageView)) {
            // The tag is set before enqueue so the URI check in onMessage2 matches this request.
            imageView.setImageDrawable(new PendingDrawable(uri));
            thread.enqueue(cache, uri, imageView);
        }
    }

    @Override
    public void clear() {
        thread.quit();
    }

    /**
     * bitmap is written by the worker and read on the handler thread after the message is sent.
     */
    private static class LoadTask {
        Bitmap bitmap;
        WeakReference callbackRef;
        String uri;
        WeakReference viewRef;
    }

    private static class PendingDrawable extends ColorDrawable {
        private final String uri;

        public PendingDrawable(String uri) {
            super(Color.TRANSPARENT);
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    // =========================================================================
    // private class ThumbnailThread
    // =========================================================================

    private static class ThumbnailThread extends Thread {
        /**
         * enqueue inserts at index 0 and run removes from index 0, so the most recent request is
         * decoded first.
         */
        private final ArrayList queue = new ArrayList();
        /**
         * 0 while the worker waits; enqueue and quit only notify in that state.
         */
        private int busy;
        /**
         * The task being decoded is outside the queue, so cancel and cancelAll handle it
         * separately.
         */
        private LoadTask current;
        private final WeakReference handlerRef;
        private boolean quitting;

        public ThumbnailThread(WeakHandler handler) {
            this.handlerRef = new WeakReference(handler);
        }

        public synchronized int cancelAll() {
            int ret = 0;
            // A running decode cannot be stopped; clearing its view reference makes onMessage2
            // recycle the result, and it is counted only if its view was still alive.
            if (current != null) {
                ImageView imageView = (ImageView)current.viewRef.get();
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                    current.viewRef.clear();
                    ret++;
                }
            }
            for (Iterator iterator = queue.iterator(); iterator.hasNext();) {
                LoadTask task = (LoadTask)iterator.next();
                ImageView imageView = (ImageView)task.viewRef.get();
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
                task.callbackRef.clear();
                task.viewRef.clear();
                ret++;
            }
            queue.clear();
            return ret;
        }

        public synchronized void cancel(ImageView iv) {
            if (current != null) {
                ImageView iv2 = (ImageView)current.viewRef.get();
                if (iv2 == iv) {
                    current.viewRef.clear();
                }
            }
            // Walks backwards so that queue.remove(i) does not shift entries that have not been
            // visited yet.
            for (int i = queue.size() - 1; i >= 0; i--) {
                LoadTask task = (LoadTask)queue.get(i);
                ImageView iv2 = (ImageView)task.viewRef.get();
                if (iv2 == iv) {
                    task.callbackRef.clear();
                    task.viewRef.clear();
                    queue.remove(i);
                }
            }
        }

        public synchronized void enqueue(ImageMemoryCache callback, String uri, ImageView imageView) {
            LoadTask task = new LoadTask();
            task.callbackRef = new WeakReference(callback);
            task.uri = uri;
            task.viewRef = new WeakReference(imageView);
            queue.add(0, task);
            if (busy == 0) {
                notifyAll();
            }
        }

        public synchronized void quit() {
            quitting = true;
            if (busy == 0) {
                notifyAll();
            }
        }


        @Override
        public void run() {
            // Background priority keeps decoding from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            Logger.info(this, "ThumbnailThread started: " + this);
            long t = System.currentTimeMillis();
            do {
                synchronized(this) {
                    if (queue.size() <= 0 && !quitting) {
                        busy = 0;
                        // Loops on wait until a task or a quit request is present, so a wakeup
                        // with neither goes back to waiting.
                        do {
                            try {
                                wait();
                            } catch (InterruptedException ex) {
                                Logger.error(ex);
                            }
                            if (queue.size() > 0 || quitting) {
                                busy = 1;
                                break;
                            }
                        } while (true);
                    }

                    // A quit request takes precedence over queued work, and the remaining tasks
                    // are dropped.
                    if (quitting) {
                        queue.clear();
                        break;
                    }

                    current = (LoadTask)queue.remove(0);
                }

                if (current != null) {
                    ImageMemoryCache callback = (ImageMemoryCache)current.callbackRef.get();
                    if (callback != null) {
                        // Decoding runs outside the lock, so enqueue and cancel calls are not
                        // blocked while a bitmap is built.
                        current.bitmap = callback.decode(current.uri);
                    } else {
                        current.bitmap = null;
                    }
                    // Posting and clearing current share one lock, so cancel and cancelAll never
                    // reach a task that has already been handed to the handler.
                    synchronized(this) {
                        Handler handler = (Handler)handlerRef.get();
                        if (handler != null) {
                            Message message = ((WeakHandler)handler).obtainMessage(MSG_COMPLETED, current);
                            handler.sendMessage(message);
                        }
                        current = null;
                    }
                }
            } while (true);
            Logger.info(this, "ThumbnailThread finished: " + this + ", runningTime=" + (System.currentTimeMillis() - t) + "ms");
        }
    }
}
