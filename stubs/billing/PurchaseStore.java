// Stand-in for the Google Play Billing purchase records, which no registry serves: nothing is
// purchased; only a test's own call to setPurchased() records a purchase.
package billing;

import android.content.Context;

import java.util.HashSet;

public class PurchaseStore {
    private static final HashSet<String> purchased = new HashSet<>();

    public static boolean hasPurchase(Context context, String productId) {
        return purchased.contains(productId);
    }

    public static void setPurchased(String productId, boolean value) {
        if (value) {
            purchased.add(productId);
        } else {
            purchased.remove(productId);
        }
    }
}
