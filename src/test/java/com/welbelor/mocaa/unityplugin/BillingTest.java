/*
 * Drives MocaaPluginUnity's billing entry points end to end against a local server and a bound
 * Play billing service. Each answer is read as the JSON that UnityHost captures for a named
 * callback. setUp gives the server one product per store, registers two Play products and maps the
 * billing bind intent to playStore, then launches the host. Each test initializes the SDK and
 * picks a store before doing anything else. The tests expect 1 on success, 100108 whenever a store
 * name or required id is empty, and 100302 when a purchase is cancelled or nothing is sold. Answer
 * keys vary by callback: some use ResultCode, others result_code.
 */
package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.skplanet.dodo.IapPlugin;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private UnityHost host;
    private InAppBillingStandIn playStore;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        // The server lists gem_100 for playstore and 0910000001 for onestore; gem_500 exists only
        // at Play, so the product list has one entry while gem_500 can still be bought.
        host.server.billing
                .product("playstore", new JSONObject().put("product_id", "gem_100").put("price", 1200))
                .product("onestore", new JSONObject().put("product_id", "0910000001").put("price", 1000));
        playStore = new InAppBillingStandIn(RuntimeEnvironment.getApplication());
        // Each price is given as display text and in millionths, 1200 being 1200000000.
        playStore.addProduct("gem_100", "₩1,200", 1200000000L, "KRW");
        playStore.addProduct("gem_500", "₩5,500", 5500000000L, "KRW");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Makes bindService for the Play billing intent connect straight to playStore.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), playStore);
        host.launch();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void usePlayStore() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));
        MocaaPluginUnity.setBillingStore("playstore");
        // The store choice answers asynchronously; waiting for its answer here keeps later calls
        // from running before it.
        assertEquals(1, UnityHost.awaitJson("ReceivedCallBackSetBillingStore").getInt("ResultCode"));
    }

    /** Unity asks for the purchase; the user pays on Play's purchase screen, which hands back its result. */
    private JSONObject buy(String sku, String tid, String payload) throws Exception {
        MocaaPluginUnity.purchaseProduct(sku, tid, payload);
        // The purchase screen is launched through an IntentSender, and its request code has to be
        // echoed back so the result reaches the purchase flow.
        int requestCode = shadowOf(host.activity()).getLastIntentSenderRequest().requestCode;
        // completePurchase supplies the result data that Play's purchase screen returns on
        // success.
        shadowOf(host.activity()).callOnActivityResult(requestCode, Activity.RESULT_OK, playStore.completePurchase(sku));
        return UnityHost.awaitJson("ReceivedCallBackPurchaseProduct");
    }

    private JSONArray unconsumed() throws Exception {
        MocaaPluginUnity.unconsumedProducts();
        JSONObject answer = UnityHost.awaitJson("ReceivedCallBackUnconsumedProducts");
        assertEquals(1, answer.getInt("result_code"));
        return answer.getJSONArray("unconsumed_list");
    }

    private JSONObject awaitPlatformLog(String primary, String secondary) {
        // A one-element array lets the lambda hand back the match, because captured locals must be
        // effectively final.
        JSONObject[] found = new JSONObject[1];
        UnityHost.waitUntil(() -> {
            // Scans every served /log/platform call on each poll until one carries both codes.
            for (StandInServer.Call call : host.server.served("/log/platform")) {
                if (primary.equals(call.body.optString("primary_code")) && secondary.equals(call.body.optString("secondary_code"))) {
                    found[0] = call.body;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void setBillingStoreAnswersOnceThePlayStoreIsBound() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        MocaaPluginUnity.setBillingStore("");
        // An empty store name is refused with 100108, and the retry with playstore then succeeds.
        assertEquals(100108, UnityHost.awaitJson("ReceivedCallBackSetBillingStore").getInt("ResultCode"));
        MocaaPluginUnity.setBillingStore("playstore");
        assertEquals(1, UnityHost.awaitJson("ReceivedCallBackSetBillingStore").getInt("ResultCode"));
    }

    @Test
    public void getBillingProductsAnswersTheServersProductsForTheStore() throws Exception {
        usePlayStore();

        MocaaPluginUnity.getBillingProducts();
        JSONObject answer = UnityHost.awaitJson("ReceivedCallBackGetBillingProduct");

        assertEquals(1, answer.getInt("ResultCode"));
        JSONArray products = answer.getJSONObject("Response").getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("gem_100", products.getJSONObject(0).getString("product_id"));
        // The product request tells the server which store is in use.
        assertEquals("playstore", host.server.served("/billing/product").get(0).body.getString("store_type"));
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndEmptyIdsAreRefused() throws Exception {
        usePlayStore();

        MocaaPluginUnity.purchaseProduct("gem_100", "T-1", "stage=3");
        // Cancelling Play's screen ends the purchase with 100302.
        shadowOf(host.activity()).callOnActivityResult(shadowOf(host.activity()).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, null);
        assertEquals(100302, UnityHost.awaitJson("ReceivedCallBackPurchaseProduct").getInt("result_code"));
        MocaaPluginUnity.purchaseProduct("", "T-2", "stage=3");
        // An empty product id or transaction id is refused with 100108, the same code as an empty
        // store name.
        assertEquals(100108, UnityHost.awaitJson("ReceivedCallBackPurchaseProduct").getInt("result_code"));
        MocaaPluginUnity.purchaseProduct("gem_100", "", "stage=3");
        assertEquals(100108, UnityHost.awaitJson("ReceivedCallBackPurchaseProduct").getInt("result_code"));
    }

    @Test
    public void aSoldPurchaseAnswersTheReceiptAndIsLogged() throws Exception {
        usePlayStore();

        JSONObject bought = buy("gem_100", "T-1", "stage=3");

        assertEquals(1, bought.getInt("result_code"));
        assertEquals("gem_100", bought.getString("product_id"));
        assertEquals("T-1", bought.getString("transaction_id"));
        assertEquals("stage=3", bought.getString("developer_payload"));
        JSONObject receipt = bought.getJSONObject("purchase_data");
        // INAPP_PURCHASE_DATA is itself JSON text, and it is parsed again to reach productId and
        // orderId.
        JSONObject purchaseData = new JSONObject(receipt.getString("INAPP_PURCHASE_DATA"));
        assertEquals("gem_100", purchaseData.getString("productId"));
        assertFalse(receipt.getString("INAPP_DATA_SIGNATURE").isEmpty());
        assertEquals("KRW", receipt.getString("CURRENCY_CODE"));
        // The product was registered at ₩1,200, and the receipt carries only the digits 1200.
        assertEquals("1200", receipt.getString("PRICE"));
        // The platform log coded 2001 and 1001 carries the transaction id, Play's order id and the
        // signature; a second log coded Billing and Purchase is also awaited.
        JSONObject log = awaitPlatformLog("2001", "1001").getJSONObject("content");
        assertEquals("T-1", log.getString("transaction_id"));
        assertEquals(purchaseData.getString("orderId"), log.getString("order_id"));
        assertEquals(receipt.getString("INAPP_DATA_SIGNATURE"), log.getString("signature"));
        awaitPlatformLog("Billing", "Purchase");
    }

    @Test
    public void consumeProductConsumesAtTheStore() throws Exception {
        usePlayStore();
        JSONObject bought = buy("gem_100", "T-1", "stage=3");

        // consumeProduct takes the whole purchase answer, serialised back to text.
        MocaaPluginUnity.consumeProduct(bought.toString());
        JSONObject consumed = UnityHost.awaitJson("ReceivedCallBackConsumeProduct");

        assertEquals(1, consumed.getInt("result_code"));
        assertEquals("T-1", consumed.getString("transaction_id"));
        // Consuming removes the purchase from what the store still lists as owned.
        assertEquals(0, unconsumed().length());
        awaitPlatformLog("Billing", "Consume");
    }

    @Test
    public void unconsumedProductsListsWhatIsOwned() throws Exception {
        usePlayStore();
        buy("gem_100", "T-1", "stage=3");
        buy("gem_500", "T-2", "stage=4");

        JSONArray owned = unconsumed();

        assertEquals(2, owned.length());
        // Owned items come back in purchase order, each with the payload it was bought with.
        assertEquals("T-1", owned.getJSONObject(0).getString("transaction_id"));
        assertEquals("stage=3", owned.getJSONObject(0).getString("developer_payload"));
        assertEquals("T-2", owned.getJSONObject(1).getString("transaction_id"));
        assertEquals("stage=4", owned.getJSONObject(1).getString("developer_payload"));
        assertEquals("KRW", owned.getJSONObject(1).getJSONObject("purchase_data").getString("CURRENCY_CODE"));
    }

    @Test
    public void forceConsumeAllProductsConsumesEverythingAndLogsTheCount() throws Exception {
        usePlayStore();
        buy("gem_100", "T-1", "stage=3");
        buy("gem_500", "T-2", "stage=4");

        MocaaPluginUnity.forceConsumeAllProducts();

        assertEquals(1, UnityHost.awaitJson("ReceivedCallBackForceConsumeAllProducts").getInt("ResultCode"));
        // Both purchases are counted in one log entry coded 2001 and 1002.
        assertEquals(2, awaitPlatformLog("2001", "1002").getJSONObject("content").getInt("consume_count"));
        assertEquals(0, unconsumed().length());
    }

    @Test
    public void theListenerlessStoreChoiceAsksTheStoreForThisApp() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));
        // Here the store is chosen through the SDK with no listener, so there is no Unity answer
        // to wait for; draining the main looper lets the queued work run instead.
        MocaaSDK.setBillingStore(host.activity(), "playstore");
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject bought = buy("gem_100", "T-1", "stage=3");

        assertEquals(1, bought.getInt("result_code"));
        assertEquals("1200", bought.getJSONObject("purchase_data").getString("PRICE"));
    }

    private void useOneStore() throws Exception {
        IapPlugin.reset();
        // The server's content block for one_store supplies the app id, and STORE_TYPE is set to
        // onestore in the config before initializing.
        host.server.content.providerBlock("one_store", new JSONObject().put("app_id", "OA00012345"));
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR").put("STORE_TYPE", "onestore"));
        MocaaPluginUnity.setBillingStore("onestore");
        assertEquals(1, UnityHost.awaitJson("ReceivedCallBackSetBillingStore").getInt("ResultCode"));
    }

    @Test
    public void oneStorePurchaseAndConsume() throws Exception {
        useOneStore();

        MocaaPluginUnity.purchaseProduct("0910000001", "T-1", "stage=3");
        // With no sale queued by sellNext, the first purchase ends with 100302.
        assertEquals(100302, UnityHost.awaitJson("ReceivedCallBackPurchaseProduct").getInt("result_code"));
        IapPlugin.sellNext("0910000001", 1000);
        MocaaPluginUnity.purchaseProduct("0910000001", "T-2", "stage=3");
        JSONObject bought = UnityHost.awaitJson("ReceivedCallBackPurchaseProduct");
        assertEquals(1, bought.getInt("result_code"));
        assertEquals("stage=3", bought.getString("developer_payload"));
        JSONObject receipt = bought.getJSONObject("purchase_data");
        // One Store's receipt gives the price as 1000.0, while Play's gave 1200, so the receipt
        // format differs by store.
        assertEquals("1000.0", receipt.getString("PRICE"));
        JSONObject log = awaitPlatformLog("2001", "1001").getJSONObject("content");
        // For One Store, the log's order id is the receipt's txid.
        assertEquals(receipt.getString("txid"), log.getString("order_id"));

        MocaaPluginUnity.consumeProduct(bought.toString());
        JSONObject consumed = UnityHost.awaitJson("ReceivedCallBackConsumeProduct");
        assertEquals(1, consumed.getInt("result_code"));
        assertEquals("T-2", consumed.getString("transaction_id"));
        awaitPlatformLog("Billing", "Consume");
    }

    @Test
    public void aOneStoreListenerMayConsumeFromInsideItsResult() throws Exception {
        useOneStore();
        IapPlugin.sellNext("0910000001", 1000);
        MocaaPluginUnity.purchaseProduct("0910000001", "T-1", "stage=3");
        assertEquals(1, UnityHost.awaitJson("ReceivedCallBackPurchaseProduct").getInt("result_code"));

        MocaaBillingResult[] consumed = new MocaaBillingResult[1];
        // consumedProduct is called from inside the unconsumedProducts callback, and the test
        // expects it to finish there.
        MocaaSDK.unconsumedProducts(host.activity(), (result, owned) ->
                MocaaSDK.consumedProduct(host.activity(), owned.get(0), answer -> consumed[0] = answer));
        // Polls until the inner callback has stored its answer.
        UnityHost.waitUntil(() -> consumed[0] != null);

        assertEquals(1, consumed[0].getResultCode());
        assertEquals("T-1", consumed[0].getTransactionId());
    }
}
