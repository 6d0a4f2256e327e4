// Stand-in for the Google Play Billing client the screens' billing controller talks to, which no
// registry serves: billing is not supported, so the app stays unpaid.
package billing;

import android.content.Context;

import app.core.BillingController;
import app.core.CoreActivity;

/**
 * The billing controller of every screen. Google Play Billing, which it would talk to, is not
 * served, so billing is not supported: the app stays unpaid (PurchaseStore) and a purchase
 * request shows the "not supported" error.
 */
public class StoreBillingController extends BillingController {
    public StoreBillingController(CoreActivity activity) {
        super(activity);
    }

    @Override
    public boolean isSupported(Context context) {
        return false;
    }

    @Override
    public void handleMessage(String message) {
        showError(779, null);
    }
}
