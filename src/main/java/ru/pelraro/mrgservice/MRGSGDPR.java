/*
 * Declares the consent agreement API: a delegate that learns whether the user accepted or whether
 * the agreement failed to show, settings for EU-only display and advertising, and agreement
 * version handling. The agreement text can come from a default source, an input stream or a file
 * path. MRGSGDPRFactory hands out a shared MRGSGDPRImpl instance.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;

import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;

public interface MRGSGDPR {

    int CURRENT_AGREEMENT_DEFAULT_VERSION = 1;

    interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean approved);

        void errorShowingAgreement();
    }

    void setDelegate(MRGSGDPRDelegate delegate);

    void onlyEU(boolean flag);

    void withAdvertising(boolean flag);

    int getAgreedVersion(Context context);

    void setAgreementVersion(int version);

    int getAgreementVersion();

    void showDefaultAgreementAtActivity(Activity activity, String appId);

    void showAgreementAtActivity(Activity activity, String appId, InputStream agreementStream, int agreementVersion);

    void showAgreementAtActivity(Activity activity, String appId, String agreementFilePath, int agreementVersion);

    abstract class MRGSGDPRFactory {

        static volatile MRGSGDPR sSelf;

        /**
         * Returns the cached instance, creating an MRGSGDPRImpl on the first call that finds none;
         * volatile makes the stored reference visible to other threads.
         */
        public static MRGSGDPR getMRGSGDPR() {
            if (sSelf == null) {
                sSelf = new MRGSGDPRImpl();
            }
            return sSelf;
        }
    }
}
