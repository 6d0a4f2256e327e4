/*
 * Plain SwitchCompat subclass built from a context alone, adding no behaviour.
 */
package toggle;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off switch.
 */
public class SwitchView extends SwitchCompat {
    public SwitchView(Context context) {
        super(context);
    }
}
