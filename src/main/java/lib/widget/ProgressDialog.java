package lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stringkeys.ResourceUtils;

/**
 * BaseDialog's spinner with a title over it and a message beside it, for a wait the user is told
 * about. The dismiss callback runs once the work is done.
 */
public class ProgressDialog extends BaseDialog {
    private CharSequence title;
    private CharSequence message;

    public ProgressDialog(Context context) {
        super(context);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    @Override
    protected void prepareDialog(Dialog dialog) {
        dialog.setTitle(title);
        // Without a message the base layout is left as it is.
        if (message != null) {
            Context dialogContext = dialog.getContext();
            ViewGroup content = dialog.findViewById(android.R.id.content);
            LinearLayout row = new LinearLayout(dialogContext);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The spinner view must leave the content frame before it can join the row, because a
            // view that has a parent cannot be added elsewhere.
            row.addView(ViewUtils.removeFromParent(content.getChildAt(0)));
            TextView messageView = ViewUtils.createTextView(dialogContext);
            messageView.setText(message);
            // Relative start padding puts the 16dp gap on the spinner's side in both text
            // directions.
            messageView.setPaddingRelative(ResourceUtils.dpToPx(dialogContext, 16), 0, 0, 0);
            row.addView(messageView);
            dialog.setContentView(row);
        }
    }
}
