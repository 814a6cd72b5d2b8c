// Stand-in for the conversion-tracking library's AdWordsAutomatedUsageReporter
// (com.google.ads.conversiontracking), which no registry serves; MRGSGoogleConversion reaches it
// by reflection. It keeps the conversion ids for which automated usage reporting was enabled.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdWordsAutomatedUsageReporter {

    public static final Set<String> enabled = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        enabled.add(conversionId);
    }
}
