package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.stand.InAppBillingStore;
import ru.pelraro.mrgservice.stand.StandServer;

/**
 * The flow of a store bound through IInAppBillingService (Google Play, Bazaar): the device binds
 * the store stand-in for the store's intent and runs its buy screen; all else is the library's.
 */
abstract class InAppStoreFlow {
    private final String billing;
    private final Intent bindIntent;
    /**
     * The class that MRGSBilling.instance() must be for this billing option.
     */
    private final Class<? extends MRGSBilling> storeClass;
    private final Class<? extends Activity> buyActivity;
    private InAppBillingStore store;
    final BillingEvents events = new BillingEvents();

    InAppStoreFlow(String billing, Intent bindIntent, Class<? extends MRGSBilling> storeClass, Class<? extends Activity> buyActivity) {
        this.billing = billing;
        this.bindIntent = bindIntent;
        this.storeClass = storeClass;
        this.buyActivity = buyActivity;
    }

    @Test
    public void loadsBuysChecksConsumesAndRestores() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        store = new InAppBillingStore(app);
        // The arguments are sku, type, title, price text, price in micros (990000 = 0.99) and
        // currency.
        store.addProduct("gold", "inapp", "Gold", "$0.99", 990000, "USD");
        // Binding to the store's intent gives this store as the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(bindIntent.getPackage(), "BillingService"), store);
        BillingEvents.startWithPlayer(billing);

        MRGSBilling billing = MRGSBilling.instance();
        assertEquals(storeClass, billing.getClass());
        billing.setDelegate(events);
        Game.idle();
        // A request for "gold" as "cons", answered with the store's price.
        billing.getProductsInfoWithTypes(BillingEvents.products("gold", "cons"));
        assertEquals("loaded [gold $0.99]", events.next());
        checkBuyRequests(billing);

        // the user leaves the store's buy screen without paying
        billing.buyItem("gold");
        answerBuyScreen(false);
        assertTrue(events.next().startsWith("fail gold [User]"));
        // An unpaid buy never reaches the receipt check.
        assertTrue(StandServer.received("BankCheckReceipt").isEmpty());

        // the user pays: the receipt is checked by the server, then the item is consumed
        billing.buyItem("gold");
        String purchase = answerBuyScreen(true);
        assertEquals("complete gold OK", events.next());
        // The transactionReceipt is JSON text whose "data" is the store's purchase.
        MRGSMap post = (MRGSMap) Game.await("BankCheckReceipt").get(0).get("POST");
        assertEquals("player", post.get("userId"));
        assertEquals(purchase, MRGSJson.mapWithString((String) post.get("transactionReceipt")).get("data"));
        // Consumption comes after the server's check and may finish later, so this waits for it.
        Game.until(() -> !store.owns("gold"));
        assertEquals(1, store.consumed().size());

        // a purchase owned but not yet checked is sent again by restore
        store.setPurchase("gold");
        billing.restoreTransaction();
        assertEquals("complete gold OK", events.next());
        // Two checks so far: the first paid buy and this restore.
        assertEquals(2, StandServer.received("BankCheckReceipt").size());
        Game.until(() -> store.consumed().size() == 2);

        // the server rejects the receipt: a fail, and the purchase stays unconsumed
        StandServer.reply("BankCheckReceipt", new MRGSMap("errorText", "bad receipt"));
        store.setPurchase("gold");
        billing.restoreTransaction();
        // A server rejection reaches the delegate as "[SrvAns]" followed by the errorText.
        assertEquals("fail gold [SrvAns]bad receipt", events.next());
        // A rejected receipt is not consumed, so the store still owns "gold".
        assertTrue(store.owns("gold"));
    }

    /** The store's own checks of a buy request, once "gold" is loaded; none unless a store has them. */
    void checkBuyRequests(MRGSBilling billing) throws InterruptedException {
    }

    /**
     * The device opens the buy activity that the library started, the user pays or not on the
     * store's screen, and the store's answer comes back. Returns the purchase, if paid.
     */
    String answerBuyScreen(boolean pay) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The array lets the lambda hand back the intent it found. This polls until the library
        // has started its activity.
        Game.until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(buyActivity.getName(), started[0].getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(buyActivity, started[0]).setup().get();
        // The buy activity must start the store's buy action.
        assertEquals(InAppBillingStore.ACTION_BUY, shadowOf(activity).getNextStartedActivity().getAction());
        // The purchase is set before the result is delivered, so a paid answer carries it.
        String purchase = pay ? store.setPurchase("gold") : null;
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(activity).callOnActivityResult(requestCode, store.buyResultCode(), store.buyResult());
        // The buy activity finishes once the store's result is handled.
        assertTrue(activity.isFinishing());
        return purchase;
    }
}
