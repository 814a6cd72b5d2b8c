package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads the SDK settings from the MRGService.xml asset with a pull parser. The root element
 * MRGService must hold Options first; its known child tags fill the private fields. ExternalSDK
 * comes next, and its children are handed to the registered MRGSExtSDK objects. getOptions then
 * copies the fields into a Bundle. Any option that is absent keeps its default, and values read
 * before a parse failure stay set.
 */
class MRGSSettings {
    private boolean _debug = false;
    private boolean _testDevice = false;
    private boolean _crashReports = false;
    private boolean _localPushNotification = false;
    private boolean _locations = false;
    private String _pushNotification = null;
    private String _pushIcon = null;
    private String _pushLargeIcon = null;
    /**
     * Stays "google" unless a billing tag is read.
     */
    private String _billingType = "google";
    private String _utmSource = null;
    /**
     * A null namespace makes require() skip the namespace check and compare only the event type
     * and tag name.
     */
    private static final String ns = null;

    String getPushNotification () {
        return _pushNotification;
    }

    /**
     * Advances one event. If it is text, returns it and moves on to the next tag, the element's
     * end tag. For an empty element such as <debug></debug> it returns "" with the parser already
     * on the end tag, so the caller's END_TAG check holds either way.
     */
    private String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
        String result = "";
        if (xpp.next() == XmlPullParser.TEXT) {
            result = xpp.getText();
            xpp.nextTag();
        }
        return result;
    }

    private boolean readBoolean(XmlPullParser xpp, String key) throws XmlPullParserException, IOException {
        xpp.require(XmlPullParser.START_TAG, ns, key);
        String res = readText(xpp);
        xpp.require(XmlPullParser.END_TAG, ns, key);
        // Only the exact text "true" counts; "True", " true" or an empty tag give false.
        return res.equals("true");
    }

    private String readString(XmlPullParser xpp, String key) throws XmlPullParserException, IOException {
        xpp.require(XmlPullParser.START_TAG, ns, key);
        String res = readText(xpp);
        xpp.require(XmlPullParser.END_TAG, ns, key);
        return res;
    }

    /**
     * Expects the parser on the Options start tag and leaves it, through the final nextTag, on the
     * next start tag, which must be ExternalSDK.
     */
    private void readOptions(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String tagName = "Options";
        xpp.require(XmlPullParser.START_TAG, ns, tagName);
        // Stops at the Options end tag. After each read the parser sits on that option's end tag,
        // and the following next() moves past it. Unknown tags and their contents are passed over.
        while (!(xpp.next() == XmlPullParser.END_TAG && tagName.equals(xpp.getName())) && xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (xpp.getName().equals("debug")) {
                _debug = readBoolean(xpp, "debug");
                continue;
            }
            if (xpp.getName().equals("testDevice")) {
                _testDevice = readBoolean(xpp, "testDevice");
                continue;
            }
            if (xpp.getName().equals("crashReports")) {
                _crashReports = readBoolean(xpp, "crashReports");
                continue;
            }
            if (xpp.getName().equals("localPushNotifications")) {
                _localPushNotification = readBoolean(xpp, "localPushNotifications");
                continue;
            }
            if (xpp.getName().equals("locations")) {
                _locations = readBoolean(xpp, "locations");
                continue;
            }
            if (xpp.getName().equals("pushNotifications")) {
                _pushNotification = readString(xpp, "pushNotifications");
                continue;
            }
            if (xpp.getName().equals("pushIcon")) {
                _pushIcon = readString(xpp, "pushIcon");
                continue;
            }
            if (xpp.getName().equals("pushLargeIcon")) {
                _pushLargeIcon = readString(xpp, "pushLargeIcon");
                continue;
            }
            if (xpp.getName().equals("billing")) {
                _billingType = readString(xpp, "billing");
                continue;
            }
            // Last known option, so no continue is needed before the loop re-tests.
            if (xpp.getName().equals("utmSource")) {
                _utmSource = readString(xpp, "utmSource");
            }
        }
        xpp.require(XmlPullParser.END_TAG, ns, tagName);
        xpp.nextTag();
    }

    private void readSDKs(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String tagName = "ExternalSDK";
        xpp.require(XmlPullParser.START_TAG, ns, tagName);
        MRGService service = MRGService.instance();
        List<MRGSExtSDK> sdkList = service.getExtsSDK();
        // Each child tag goes to every registered SDK whose getSdkName matches; children of no
        // registered SDK are passed over. The SDK's readSettings leaves the parser on that child's
        // end tag.
        while (!(xpp.next() == XmlPullParser.END_TAG && tagName.equals(xpp.getName())) && xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            for (MRGSExtSDK sdk : sdkList) {
                if (xpp.getName().equals(sdk.getSdkName())) {
                    // An SDK whose readSettings does not leave the parser on that child's end tag
                    // would make this loop misread the following events.
                    sdk.readSettings (xpp);
                }
            }
        }
        // The parser is left on the ExternalSDK end tag; nothing after it is read.
        xpp.require(XmlPullParser.END_TAG, ns, tagName);
    }

    /**
     * Returns true even when the try block fails, since that exception is only logged; the stream
     * is closed on every path. Exceptions from the factory or setInput propagate to
     * readSettingFile, which then returns false.
     */
    private boolean parse(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new InputStreamReader(is));
        try {
            xpp.nextTag();
            // The root must be MRGService, and the nextTag after it moves to its first child
            // element, which readOptions requires to be Options.
            xpp.require(XmlPullParser.START_TAG, ns, "MRGService");
            xpp.nextTag();
            readOptions(xpp);
            readSDKs(xpp);
        } catch (Exception e) {
            MRGSLog.error(e);
            return true;
        }finally {
            is.close();
        }
        return true;
    }

    /**
     * Returns false only when the asset cannot be opened or the parser cannot be set up; errors
     * inside the document are logged by parse, and parse still returns true.
     */
    boolean readSettingFile(Context context) {
        try {
            return parse(context.getAssets().open("MRGService.xml"));
        } catch (XmlPullParserException e) {
            MRGSLog.error("MRGService.xml parsing error - " + e.getMessage(), e);
        } catch (IOException e) {
            MRGSLog.error("MRGService.xml read file error - " + e.getMessage(), e);
        } catch (Throwable e) {
            MRGSLog.error("MRGService.sml other error - " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * The five boolean keys and "billing" are always present, and "pushIcon" is put even when
     * null. "pushLargeIcon", "pushNotifications" and "utmSource" appear only when a value was
     * read; an empty tag reads as "", which is not null, so the key is still added.
     */
    Bundle getOptions() {
        Bundle opt = new Bundle();

        opt.putBoolean("debug", _debug);
        opt.putBoolean("locations", _locations);
        opt.putBoolean("testDevice", _testDevice);
        opt.putBoolean("crashReports", _crashReports);
        opt.putBoolean("localPushNotifications", _localPushNotification);
        opt.putString("pushIcon", _pushIcon);

        if (_pushLargeIcon != null) {
            opt.putString("pushLargeIcon", _pushLargeIcon);
        }

        opt.putString("billing", _billingType);
        if (_pushNotification != null) {
            opt.putString("pushNotifications", _pushNotification);
        }
        if (_utmSource != null) {
            opt.putString ("utmSource", _utmSource);
        }

        return opt;
    }
}
