/*
 * A LinearLayout base for tool items whose subclasses supply the title, subtitle, icon, refresh
 * and state logic. Actions are routed through a single optional listener that receives an action
 * code together with the item.
 */
package lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import logging.Logger;

abstract class AbstractToolItem extends LinearLayout {
    private ItemActionListener listener;

    public interface ItemActionListener {
        void onAction(int i, AbstractToolItem abstractToolItem);
    }

    public abstract Drawable getIcon();

    public abstract String getSubtitle();

    public abstract String getTitle();

    public abstract void refresh();

    public abstract void updateState(int i);

    public AbstractToolItem(Context context) {
        super(context);
    }

    /**
     * This is a no-op when no listener is set. Anything the listener throws is logged and
     * swallowed, so a failing handler does not propagate into the caller.
     */
    public void performAction(int i) {
        ItemActionListener itemActionListener = this.listener;
        if (itemActionListener != null) {
            try {
                itemActionListener.onAction(i, this);
            } catch (Throwable th) {
                Logger.error(th);
            }
        }
    }

    public void setListener(ItemActionListener itemActionListener) {
        this.listener = itemActionListener;
    }
}
