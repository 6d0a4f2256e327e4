/*
 * Abstract base for drawing tools that paint onto, and take touches from, a ColorMode host.
 * Subclasses supply the name, the drawing and the touch handling, while this class holds the host,
 * an enabled flag, a CurveAccessHelper and an optional listener. Subclasses report changes through
 * dispatch, which queues a ToolEvent on the host with post instead of calling the listener inline.
 * Every helper that uses the host checks for a null host first, and then does nothing or reports
 * size 0.
 */
package app.curve;

import android.graphics.Canvas;
import android.view.View;

import logging.Logger;

public abstract class BaseTool {

    private final ColorMode view;
    private final CurveAccessHelper exclusionRects;
    private boolean enabled;
    private ToolListener listener;

    /**
     * Immutable record of one tool notification: the dispatching tool's name, a type code defined
     * by the subclass, and two untyped arguments whose meaning depends on that code.
     */
    public static class ToolEvent {
        private final String toolName;
        private final int type;
        private final Object firstArg;
        private final Object secondArg;

        public ToolEvent(String toolName,int type, Object firstArg, Object secondArg) {
            this.toolName = toolName;
            this.type = type;
            this.firstArg = firstArg;
            this.secondArg = secondArg;
        }

        public int getType() {return type;}
        public Object getFirstArg() {return firstArg;}
        public Object getSecondArg() {return secondArg;}
    }

    public abstract String getToolName();
    public abstract void draw(Canvas canvas, View view, boolean flag);
    public abstract boolean onTouch(int state, float x, float y);

    public interface ToolListener {
        void onToolEvent(ToolEvent event);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public BaseTool(ColorMode view) {
        exclusionRects = new CurveAccessHelper();
        this.view = view;
    }

    /**
     * Both the listener and the host must be set when dispatch is called, or the event is dropped.
     * The runnable reads the listener field only when it runs, so a listener replaced in the
     * meantime gets the event. A listener cleared to null makes the call throw; that, like any
     * listener exception, is caught and logged rather than propagated.
     */
    protected void dispatch(int type, Object firstArg, Object secondArg) {
        if(listener!=null && view!=null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onToolEvent(new ToolEvent(getToolName(), type, firstArg, secondArg));
                    } catch(Exception ex) {
                        Logger.error(ex);
                    }
                }
            });
        }
    }

    public CurveAccessHelper getExclusionRects() {
        return exclusionRects;
    }

    public int getViewHeight() {
        return view==null?0:view.getHeight();
    }

    public int getViewWidth() {
        return view==null?0:view.getWidth();
    }

    public void redraw() {
        if(view!=null) {
            view.redraw();
        }
    }

    public void invalidateView() {
        if(view!=null) {
            view.postInvalidate();
        }
    }

    public void clearHistory() {
        exclusionRects.clear();
    }

    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    /**
     * Invalidates afterwards so the host repaints with the new state.
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
        invalidateView();
    }
}
