/*
 * Turns a raw server map into an id and a list of campaign items. fromMRGSMap requires a non-empty
 * map that holds a "campaigns" list. Each element is parsed by GCDataItem.fromMRGSMap, and
 * elements that fail are skipped, so a list of three with one bad item yields two campaigns. An
 * empty campaigns list still yields a GCData, with size 0.
 */
package ru.pelraro.mrgservice.gc.data;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * GCData class is data container for campaigns
 */
public class GCData {
    private String gcId;
    private ArrayList<GCDataItem> campaigns = new ArrayList<>();

    public static Optional<GCData> fromMRGSMap(MRGSMap rawMap) {
        if (rawMap != null && rawMap.size() > 0) {

            GCData gcData = new GCData();
            // The id may be absent, leaving it null.
            gcData.gcId = (String)rawMap.get("id");

            Optional<MRGSList> list = Optional.ofNullable((MRGSList)rawMap.get("campaigns"));

            if (list.isPresent()) {
                MRGSList listValue = list.get();
                gcData.campaigns = new ArrayList<>(listValue.size());

                if (listValue.size() > 0) {
                    for (Object item : listValue) {
                        // Each element is cast to MRGSMap, so an element of any other type throws
                        // ClassCastException.
                        Optional<GCDataItem> itemObject = GCDataItem.fromMRGSMap((MRGSMap)item);

                        if (itemObject.isPresent()) {
                            gcData.campaigns.add(itemObject.get());
                        }
                    }
                }

                return Optional.of(gcData);
            }
        }

        return Optional.empty();
    }

    /**
     * Gamecenter id or null
     */
    public String getId() {
        return gcId;
    }

    /**
     * Campaigns count.
     */
    public int size() {
        return campaigns != null ? campaigns.size() : 0;
    }

    /**
     * Returns gamecenter campaigns
     */
    public List<GCDataItem> getItems() {
        return campaigns != null ? campaigns : new ArrayList<GCDataItem>();
    }
}
