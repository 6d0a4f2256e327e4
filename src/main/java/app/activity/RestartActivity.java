/*
 * Shows a centered message with two buttons: one closes this screen, the other ends the whole
 * process through System.exit(0). The content is a weighted column above an ad container, whose
 * pause, resume and destroy calls are forwarded from the matching lifecycle methods.
 */
package app.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.ads.AdContainer;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;

public class RestartActivity extends ToolbarActivity {
  private AdContainer contentView;

  @Override
  protected boolean needsLegacyFix() {
    return false;
  }

  @Override
  public View getContentView() {
    return contentView;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ViewGroup container = createContentContainer();

    // 設定標題
    setActionBarTitle(ResourceUtils.getString(this, 359));

    // The column fills all the height above the ad bar. Equal-weight spaces above and below it
    // center the text and buttons vertically.
    LinearLayout inner = new LinearLayout(this);
    inner.setOrientation(LinearLayout.VERTICAL);
    inner.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout.LayoutParams vcParams = new LinearLayout.LayoutParams(-2, 0, 1f);
    vcParams.gravity = Gravity.CENTER_HORIZONTAL;
    container.addView(inner, vcParams);

    Space space = new Space(this);
    inner.addView(space, new LinearLayout.LayoutParams(-1, 0, 1f));

    TextView textView = ViewUtils.createGravityTextView(this, Gravity.CENTER_HORIZONTAL);
    textView.setText(ResourceUtils.getString(this, 371));
    inner.addView(textView);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setPadding(0, ResourceUtils.dpToPx(this, 32), 0, 0);
    inner.addView(layout);

    // Both buttons have zero width and weight 1, so they split the row equally.
    androidx.appcompat.widget.AppCompatButton button = ViewUtils.createPlainButton(this);
    button.setText(ResourceUtils.getString(this, 52));
    button.setSingleLine(true);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only this activity is finished.
        finish();
      }
    });
    layout.addView(button, new LinearLayout.LayoutParams(0, -2, 1f));

    androidx.appcompat.widget.AppCompatButton buttonEx = ViewUtils.createPlainButton(this);
    buttonEx.setText(ResourceUtils.getString(this, 62));
    buttonEx.setSingleLine(true);
    buttonEx.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Ends the process itself instead of finishing activities.
        System.exit(0);
      }
    });
    layout.addView(buttonEx, new LinearLayout.LayoutParams(0, -2, 1f));

    Space spaceR = new Space(this);
    inner.addView(spaceR, new LinearLayout.LayoutParams(-1, 0, 1f));

    // Added last so it sits below the column at its own content height.
    contentView = new AdContainer(this);
    container.addView(contentView, new LinearLayout.LayoutParams(-1, -2));

    addBillingListener(contentView);
  }

  @Override
  protected void onDestroy() {
    contentView.destroyAd();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    contentView.pauseAd();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    contentView.resumeAd();
  }
}
