/*
 * Checks that ads are allowed until the "no.advertisement" purchase is recorded in PurchaseStore,
 * and that they are blocked afterwards.
 */
package app.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.PurchaseStore;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    @Test
    public void adsStayUntilTheNoAdPurchaseIsMade() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AdHelper.isAdAllowed(context));
        PurchaseStore.setPurchased("no.advertisement", true);
        try {
            assertFalse(AdHelper.isAdAllowed(context));
        } finally {
            // The flag is set through a static call, so it is cleared in finally, so that later
            // tests start with no purchase even if the assertion fails.
            PurchaseStore.setPurchased("no.advertisement", false);
        }
    }
}
