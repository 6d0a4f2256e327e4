/*
 * A vertical panel for a long-running task. It holds a scrolling log that takes all leftover
 * height, a progress row with an indeterminate spinner and a 0–100 bar, and a hidden result row
 * with a text and optional action buttons. Callers append log text and set progress while the work
 * runs. They then call showResult or showResultState, which hides the spinner, optionally hides
 * the progress row, optionally reveals the result row, and adds a help button when both an error
 * id and a help listener have been set.
 */
package lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public class ProgressErrorView extends LinearLayout {

    private final LinearLayout.LayoutParams buttonParams;
    private final TextView logView;
    private final LinearProgressIndicator progressBar;
    private final LinearLayout progressRow;
    private final LinearLayout resultRow;
    private final TextView resultText;
    private final CircularProgressIndicator spinner;
    /**
     * Stays null until setErrorId receives a non-null value. Because null is ignored there, an id
     * cannot be cleared once set.
     */
    private String errorId;
    private ErrorHelpClickListener errorListener;

    public interface ErrorHelpClickListener {
        void onHelpClick(String str);
    }

    public ProgressErrorView(Context context) {
        super(context);
        this.errorId = null;
        this.errorListener = null;
        setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        // MATCH_PARENT in both directions with weight 1 lets the log take whatever height the two
        // rows below leave free.
        addView(scrollView, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        TextView createStartAlignedTextView = ViewUtils.createStartAlignedTextView(context);
        this.logView = createStartAlignedTextView;
        scrollView.addView(createStartAlignedTextView);
        LinearLayout linearLayout = new LinearLayout(context);
        this.progressRow = linearLayout;
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(linearLayout);
        CircularProgressIndicator circularIndicator = new CircularProgressIndicator(context);
        this.spinner = circularIndicator;
        circularIndicator.setIndicatorSize(ResourceUtils.dpToPx(context, 28));
        circularIndicator.setIndeterminate(true);
        linearLayout.addView(circularIndicator, new LinearLayout.LayoutParams(-2, -2));
        // Keeps the row as tall as the spinner's size plus its inset on both sides. This way,
        // hiding the spinner in showResultState does not shrink the row while the bar remains.
        linearLayout.setMinimumHeight(circularIndicator.getIndicatorSize() + (circularIndicator.getIndicatorInset() * 2));
        LinearProgressIndicator progressBar = new LinearProgressIndicator(context);
        this.progressBar = progressBar;
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // Weight 1 makes the bar fill the width the spinner leaves.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
        layoutParams.setMarginStart(ResourceUtils.dpToPx(context, 4));
        linearLayout.addView(progressBar, layoutParams);
        LinearLayout linearLayout2 = new LinearLayout(context);
        this.resultRow = linearLayout2;
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
        // The row stays hidden until showResultState is called with its second argument true.
        linearLayout2.setVisibility(View.GONE);
        addView(linearLayout2);
        TextView createGravityTextView = ViewUtils.createGravityTextView(context, Gravity.CENTER);
        this.resultText = createGravityTextView;
        createGravityTextView.setSingleLine(true);
        // Keeps long results on one line and drops characters from the middle, so both the start
        // and end of, for example, a file path stay readable.
        createGravityTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        createGravityTextView.setPaddingRelative(0, 0, ResourceUtils.dpToPx(context, 4), 0);
        linearLayout2.addView(createGravityTextView, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        // A single params instance is handed to every action button added to the result row.
        this.buttonParams = new LinearLayout.LayoutParams(-2, -2);
    }

    /**
     * Does nothing unless both the error id and the listener are present. Each call that passes
     * this check inserts a new row at index 1, which places it between the log and the progress
     * row.
     */
    private void addHelpButton() {
        if (this.errorId == null || this.errorListener == null) {
            return;
        }
        Context context = getContext();
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        addView(linearLayout, 1, new LinearLayout.LayoutParams(-1, -2));
        androidx.appcompat.widget.AppCompatButton createPlainButton = ViewUtils.createPlainButton(context);
        createPlainButton.setText(ResourceUtils.getString(context, 63));
        createPlainButton.setSingleLine(true);
        ViewUtils.setUnderline(createPlainButton, true);
        createPlainButton.setCompoundDrawablePadding(ResourceUtils.dpToPx(context, 4));
        createPlainButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourceUtils.getDrawable(context, DrawableIds.helpIcon), null, null, null);
        createPlainButton.setBackgroundResource(DrawableIds.buttonBackground);
        createPlainButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // The id and listener are read when the click happens, not when the button is
                // built.
                ProgressErrorView.this.errorListener.onHelpClick(ProgressErrorView.this.errorId);
            }
        });
        linearLayout.addView(createPlainButton);
    }

    public void addActionButton(ImageButton imageButton) {
        this.resultRow.addView(imageButton, this.buttonParams);
    }

    public void appendLog(CharSequence charSequence) {
        this.logView.append(charSequence);
    }

    /**
     * Hides the progress row when z is true, and leaves the result row's visibility untouched.
     */
    public void showResult(boolean z) {
        showResultState(z, false);
    }

    /**
     * Both flags only act in one direction. false does not show the progress row again or hide the
     * result row.
     */
    public void showResultState(boolean z, boolean z2) {
        this.spinner.setVisibility(View.GONE);
        if (z) {
            this.progressRow.setVisibility(View.GONE);
        }
        if (z2) {
            this.resultRow.setVisibility(View.VISIBLE);
        }
        addHelpButton();
    }

    public void setErrorId(String str) {
        if (str != null) {
            this.errorId = str;
        }
    }

    public void setOnErrorHelpClickListener(ErrorHelpClickListener errorHelpClickListener) {
        this.errorListener = errorHelpClickListener;
    }

    /**
     * The value is on the bar's 0–100 scale, set in the constructor.
     */
    public void setProgress(int i) {
        this.progressBar.setProgress(i);
    }

    public void setResultText(String str) {
        this.resultText.setText(str);
    }
}
