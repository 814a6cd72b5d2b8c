// Stand-in for the conversion-tracking library's AdWordsConversionReporter
// (com.google.ads.conversiontracking), which no registry serves; MRGSGoogleConversion reaches it
// by reflection. It records each conversion report it is given in received
// (conversion id, label, value, repeatable).
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdWordsConversionReporter {

    public static final List<List<Object>> received = Collections.synchronizedList(new ArrayList<List<Object>>());

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
        received.add(Arrays.<Object>asList(conversionId, label, value, repeatable));
    }
}
