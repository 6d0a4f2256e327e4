/*
 * Delivers messages on the main thread's looper to a listener that the handler holds only through
 * a weak reference, so the handler and its queued messages keep no strong reference to it.
 * Messages that arrive after the listener was cleared or collected are dropped.
 */
package app.storage2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A handler that holds weak reference to the message listener.
 */
public class WeakHandler extends Handler {
    private WeakReference listener;

    public WeakHandler(final MessageListener listener) {
        // Bound to the main looper, so handleMessage runs on the main thread whichever thread
        // sends.
        super(Looper.getMainLooper());
        this.listener = new WeakReference(listener);
    }

    public final void clearListener() {
        this.listener.clear();
    }

    public MessageListener getListener() {
        return (MessageListener) this.listener.get();
    }

    public void setListener(final MessageListener listener) {
        this.listener = new WeakReference(listener);
    }

    @Override
    public final void handleMessage(final Message m) {
        // Null once cleared or collected; the message is then ignored.
        final MessageListener l = (MessageListener) this.listener.get();
        if (l != null)
            l.onMessage2(this, m);
    }

    /**
     * Defines the interface for receive message from the handler.
     */
    public interface MessageListener {
        void onMessage2(WeakHandler handler, Message msg);
    }
}
