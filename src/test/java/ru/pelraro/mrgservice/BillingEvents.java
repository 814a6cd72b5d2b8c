package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's billing delegate in tests: each callback becomes a line, read in order by next(). */
final class BillingEvents implements MRGSBillingDelegate {
    /**
     * A callback may add a line from another thread while next() reads on the test thread. The
     * copy-on-write list allows both.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * The read index is used only by next(), on the test thread.
     */
    private int read = 0;

    /** Starts the game with the billing option and a logged-in player, as a game must to buy. */
    static void startWithPlayer(String billing) {
        Bundle options = new Bundle();
        options.putString("billing", billing);
        Game.start(options, null);
        // The player id "player" is the one InAppStoreFlow expects as userId in the receipt check.
        MRGSUsers.instance().registerNewUser("player", 1);
        MRGSUsers.instance().authorizationUserWithId("player");
    }

    /**
     * Arguments alternate sku and type. For example, ("gold", "cons") gives one pair. An odd count
     * throws on the last index.
     */
    static ArrayList<Pair<String, String>> products(String... skuTypePairs) {
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        for (int i = 0; i < skuTypePairs.length; i += 2) {
            list.add(new Pair<>(skuTypePairs[i], skuTypePairs[i + 1]));
        }
        return list;
    }

    /** The next callback: "loaded [skus]", "complete sku answer" or "fail sku answer". */
    String next() throws InterruptedException {
        // This waits up to 20 s through Game.until, idling the main looper meanwhile.
        Game.until(() -> lines.size() > read);
        return lines.get(read++);
    }

    @Override
    public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> productList) {
        // A null list gives "loaded null". An empty list gives "loaded []".
        List<String> skus = productList != null ? new ArrayList<String>() : null;
        for (int i = 0; skus != null && i < productList.size(); i++) {
            // Each entry reads "sku price", for example "gold $0.99".
            skus.add(productList.get(i).sku + " " + productList.get(i).price);
        }
        lines.add("loaded " + skus);
    }

    @Override
    public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
        // A null item shows as "null" in place of the sku.
        lines.add("complete " + (item != null ? item.sku : null) + " " + answer);
    }

    @Override
    public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
        lines.add("fail " + (item != null ? item.sku : null) + " " + answer);
    }
}
