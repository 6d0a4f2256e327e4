package lib.widget;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row whose checked state is that of the child with the checkable id.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private int checkableId = View.NO_ID;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public void setCheckableId(int id) {
        checkableId = id;
    }

    private Checkable getCheckable() {
        View view = findViewById(checkableId);
        return view instanceof Checkable ? (Checkable) view : null;
    }

    @Override
    public void setChecked(boolean checked) {
        Checkable checkable = getCheckable();
        if (checkable != null) {
            checkable.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        Checkable checkable = getCheckable();
        return checkable != null && checkable.isChecked();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
