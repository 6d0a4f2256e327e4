package lib.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import util.DisplayUtils;

public abstract class ViewFactory {
    public static GridView newGridView(Context context) {
        GridView gridView = new GridView(context);
        styleGridView(gridView);
        return gridView;
    }

    public static ListView newListView(Context context) {
        ListView listView = new ListView(context);
        styleListView(listView);
        return listView;
    }

    public static void styleGridView(final GridView gridView) {
        // An empty StateListDrawable removes the default press and focus highlight.
        gridView.setSelector(new StateListDrawable());
        // A zero cache color hint keeps scrolling from painting a solid fill behind rows, which
        // matters over non-opaque backgrounds.
        gridView.setCacheColorHint(0);
    }

    private static void styleListView(ListView listView) {
        listView.setSelector(new StateListDrawable());
        listView.setDivider(new ColorDrawable(DisplayUtils.getColor(listView.getContext(), android.R.color.transparent)));
        // A height of 0 removes dividers entirely; the transparent drawable covers any later
        // height change.
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    /**
     * Posting waits until the list has been laid out, when setSelection on newly set data takes
     * effect.
     */
    public static void setSelectionDeferred(final AbsListView listView, final int position) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
            }
        });
    }
}
