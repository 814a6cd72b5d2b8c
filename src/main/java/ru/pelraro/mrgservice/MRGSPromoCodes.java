package ru.pelraro.mrgservice;

/**
 * Sends the createPromoCode and getAllPromoCodes requests and hands the server's replies to the
 * game's delegate, on the main thread.
 */
public class MRGSPromoCodes {
    public interface MRGSPromoCodesDelegate {
        /** The whole reply: "action", "response" ... */
        void promoCodesRequestSuccess(MRGSMap reply);

        void promoCodesRequestFail(String error);
    }

    private static MRGSPromoCodes _instance = null;
    private MRGSPromoCodesDelegate _delegate = null;

    private MRGSPromoCodes() {
    }

    /**
     * Synchronized so two first calls from different threads can't create two instances.
     */
    public static synchronized MRGSPromoCodes instance() {
        if (_instance == null) {
            _instance = new MRGSPromoCodes();
        }
        return _instance;
    }

    public void setDelegate(MRGSPromoCodesDelegate delegate) {
        _delegate = delegate;
    }

    /** Asks the server to make a promo code for the current user; the reply reaches the delegate. */
    public void createPromoCode() {
        MRGSServerData.sendNow("createPromoCode");
    }

    /** Asks the server for all of the current user's promo codes; the reply reaches the delegate. */
    public void getAllPromoCodes() {
        MRGSServerData.sendNow("getAllPromoCodes");
    }

    void requestSuccess(final MRGSMap reply) {
        // Read once, so the null check and the posted call use the same delegate even if
        // setDelegate runs in between.
        final MRGSPromoCodesDelegate delegate = _delegate;
        // With no delegate the reply is only logged. It is not kept for a delegate set later.
        if (delegate == null) {
            MRGSLog.error("MRGSPromoCodes delegate is null");
            return;
        }
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.promoCodesRequestSuccess(reply);
            }
        });
    }

    /**
     * Same rule as requestSuccess: the delegate is captured now and called on the UI thread.
     */
    void requestFail(final String error) {
        final MRGSPromoCodesDelegate delegate = _delegate;
        if (delegate == null) {
            MRGSLog.error("MRGSPromoCodes delegate is null, error: " + error);
            return;
        }
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.promoCodesRequestFail(error);
            }
        });
    }
}
