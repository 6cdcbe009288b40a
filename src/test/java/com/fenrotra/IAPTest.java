/*
 * Drives the IAPModule's product lookups and purchases through Host.call and checks the callback
 * and event lines that come back. Each test uses the billing object store and sets which products
 * it knows and what result a purchase gets. start() registers two products and then starts the
 * host with that store. The last test starts the host with null in place of the store.
 */
package com.fenrotra;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.vending.billing.InAppBillingStandIn;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In-app purchases through the store's billing service. */
@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final InAppBillingStandIn store = new InAppBillingStandIn(RuntimeEnvironment.getApplication());

    /**
     * Registers the two products the tests look up, then starts the host on this test's storage
     * folder with the billing object.
     */
    private Host start() {
        store.addProduct("theme_dark", "Dark", "$0.99");
        store.addProduct("theme_blue", "Blue", "$1.99");
        return Host.start(storage.getRoot(), true, store);
    }

    @Test
    public void skuDetailsListKnownProducts() throws Exception {
        Host host = start();
        // The unknown id "nope" is missing from the reply, and the two known products keep the
        // order in which they were asked for.
        assertEquals(Arrays.asList("callback callback [[{\"productId\":\"theme_dark\",\"title\":\"Dark\",\"price\":\"$0.99\"},"
                + "{\"productId\":\"theme_blue\",\"title\":\"Blue\",\"price\":\"$1.99\"}]]"),
                host.call("IAPModule.getSKUDetails [\"theme_dark\",\"nope\",\"theme_blue\"]"));
    }

    @Test
    public void cancelledPurchaseCanStartAgain() throws Exception {
        Host host = start();
        // No purchase result has been set here, and the call reports a cancel; the identical
        // second call shows that a cancelled purchase does not block a new attempt.
        assertEquals(Arrays.asList("event purchaseCanceled {\"theme\":\"theme_dark\"}"), host.call("IAPModule.purchaseSku \"theme_dark\""));
        assertEquals(Arrays.asList("event purchaseCanceled {\"theme\":\"theme_dark\"}"), host.call("IAPModule.purchaseSku \"theme_dark\""));
    }

    @Test
    public void purchaseResultsAndOwnedItems() throws Exception {
        Host host = start();
        // With RESULT_OK the first purchase succeeds, and a second purchase of the same product is
        // reported as already owned.
        store.setPurchaseResult(Activity.RESULT_OK);
        assertEquals(Arrays.asList("event purchaseSuccess {\"theme\":\"theme_dark\"}"), host.call("IAPModule.purchaseSku \"theme_dark\""));
        assertEquals(Arrays.asList("event purchasedAlready {\"theme\":\"theme_dark\"}"), host.call("IAPModule.purchaseSku \"theme_dark\""));
        // RESULT_FIRST_USER is neither RESULT_OK nor RESULT_CANCELED, and it yields purchaseError.
        store.setPurchaseResult(Activity.RESULT_FIRST_USER);
        assertEquals(Arrays.asList("event purchaseError {\"theme\":\"theme_blue\"}"), host.call("IAPModule.purchaseSku \"theme_blue\""));
    }

    @Test
    public void unboundBillingIsNotInitialized() throws Exception {
        // Without a billing object, a lookup answers on the error callback instead of the success
        // one.
        Host host = Host.start(storage.getRoot(), true, null);
        assertEquals(Arrays.asList("callback errorCallback [\"IAP not initialized\"]"),
                host.call("IAPModule.getSKUDetails [\"theme_dark\"]"));
    }
}
