package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the bridges to external SDKs. Each one is configured under its name, either in
 * assets/MRGService.xml inside &lt;ExternalSDK&gt; or in the sdkBundle given to MRGService.service:
 * <pre>
 * &lt;AppsFlyer enable="true" debug="false" app_key="..."/&gt;
 * &lt;AppsFlyer&gt;&lt;enable&gt;true&lt;/enable&gt;&lt;app_key&gt;...&lt;/app_key&gt;&lt;/AppsFlyer&gt;
 * </pre>
 * Attributes and child elements are read the same way: "enable" and "debug" (exactly "true"
 * counts) are kept here, every other name goes to setParam. A bundle is read the same way, each
 * value as its string.
 */
abstract class MRGSExtSDK {
    private boolean _enable = false;
    private boolean _debug = false;

    /** The element name in &lt;ExternalSDK&gt; and the key of the sdkBundle. */
    abstract String getSdkName();

    /** Receives each setting other than enable and debug; unknown names are to be ignored. */
    protected void setParam(String name, String value) {
    }

    private void setValue(String name, String value) {
        if ("enable".equals(name)) {
            // Anything but exactly "true" turns the flag off, "TRUE" and null included. The last
            // value read wins.
            _enable = "true".equals(value);
        } else if ("debug".equals(name)) {
            _debug = "true".equals(value);
        } else {
            setParam(name, value);
        }
    }

    /**
     * Called with the parser on this SDK's start tag; leaves it on the matching end tag.
     */
    void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String tagName = xpp.getName();
        // Fails unless the parser stands on a start tag.
        xpp.require(XmlPullParser.START_TAG, null, tagName);
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            setValue(xpp.getAttributeName(i), xpp.getAttributeValue(i));
        }
        // nextText leaves the parser on each child's end tag, so the loop stops only at this
        // element's end tag. A child holding elements makes nextText throw.
        while (xpp.next() != XmlPullParser.END_TAG) {
            // At the document's end, next() would keep returning END_DOCUMENT and the loop would
            // never stop.
            if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of " + tagName);
            }
            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                setValue(name, xpp.nextText());
            }
        }
        xpp.require(XmlPullParser.END_TAG, null, tagName);
    }

    void readFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (String key : bundle.keySet()) {
            // Each value is passed as its toString; a null value reaches setValue as null.
            Object value = bundle.get(key);
            setValue(key, value != null ? value.toString() : null);
        }
    }

    void init(Context context) {
        debug("init, enable = " + _enable);
    }

    boolean isEnable() {
        return _enable;
    }

    boolean isDebug() {
        return _debug;
    }

    void debug(String message) {
        if (_debug) {
            // Messages are dropped unless debug is set.
            Log.d(MRGSLog.LOG_TAG, "[" + getSdkName() + "] " + message);
        }
    }
}
