/*
 * Keeps pending purchase records in a private SharedPreferences file with one entry per item id,
 * whose value is a JSON array of record objects, each tagged with the user id it was stored for.
 * put appends a tagged record under its "mItemId". getAll scans every entry and returns one user's
 * records both as MRGSPurchaseItem objects and as JSON strings. remove drops the first record
 * stored under an item's sku. A single lazily created instance is bound to MRGService's
 * application context.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MRGSSamsungPendingPurchases {
    private final static String PREFERENCES_NAME = "MRGSSamsungPendingPurchases";
    private final static String JSON_USER_ID = "json.user.id";

    private static MRGSSamsungPendingPurchases mInstance;

    private final Context mContext;

    private MRGSSamsungPendingPurchases(Context context) {
        mContext = context;
    }

    /**
     * Created on the first call with MRGService.getAppContext(); later calls return that same
     * object.
     */
    static MRGSSamsungPendingPurchases instance() {
        if (mInstance == null) {
            mInstance = new MRGSSamsungPendingPurchases(MRGService.getAppContext());
        }
        return mInstance;
    }

    /**
     * Clears the caller's list and then fills it in step with the returned list, so result.get(i)
     * and the i-th returned string come from the same stored object. userId must not be null. A
     * JSONException while reading one entry logs it and moves on to the next entry, and records
     * already added from that entry stay in both lists.
     */
    List<String> getAll(List<MRGSPurchaseItem> result, String userId) {
        List<String> resultObjects = new ArrayList<String>();
        result.clear();
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        Map<String, ?> allPurchaseItems = prefs.getAll();
        if (allPurchaseItems != null) {
            for (Map.Entry<String, ?> item : allPurchaseItems.entrySet()) {
                String json = item.getValue().toString();
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Records without the user-id key, or stored for another user, are
                        // skipped.
                        if (jsonObject.has(JSON_USER_ID) && userId.equals(jsonObject.getString(JSON_USER_ID))) {
                            MRGSPurchaseItem purchaseItem = MRGSPurchaseItem.fromSamsungJSON(jsonObject.toString());
                            result.add(purchaseItem);
                            resultObjects.add(jsonObject.toString());
                        }
                    }
                } catch (JSONException e) {
                    MRGSLog.error("PendingPurchases: Fail to deserialize MRGSPurchaseItem from JSON: "+json);
                }
            }
        }
        return resultObjects;
    }

    /**
     * Example: {"mItemId":"a",...} with userId "u" becomes {"mItemId":"a",...,"json.user.id":"u"}
     * and is appended to the array under key "a", starting from "[]" if the key is absent. Putting
     * the same record twice keeps two copies.
     */
    void put(String resultObject, String userId) {
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(PREFERENCES_NAME).edit();

        try {
            JSONObject json = new JSONObject(resultObject);
            json.put(JSON_USER_ID, userId);

            String id = json.getString("mItemId");
            String array = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(id, "[]");
            JSONArray jsonArray = new JSONArray(array);
            jsonArray.put(json);
            editor.putString(id, jsonArray.toString());

        } catch (JSONException e) {
            MRGSLog.error("PendingPurchases: Fail to add result object to MRGSPurchaseItem JSON");
        }

        // apply runs even after a JSONException, in which case nothing has been staged and nothing
        // changes.
        editor.apply();
    }

    /**
     * Removes one record per call, the oldest one stored under item.sku, whatever user it was
     * tagged with. Example: an array of three records keeps the last two; an array of one record
     * leaves none and the key is deleted. If the stored value cannot be parsed, newArray stays
     * empty and the key is deleted too.
     */
    public void remove(MRGSPurchaseItem item) {
        if (item == null) {
            return;
        }

        String array = MRGService.getSharedPreferences(PREFERENCES_NAME).getString(item.sku, "[]");
        JSONArray newArray = new JSONArray();

        try {
            JSONArray oldArray = new JSONArray(array);
            // Starting at 1 leaves out index 0, the first record.
            for (int i = 1; i < oldArray.length(); i++) {
                newArray.put(oldArray.get(i));
            }
        } catch (JSONException e) {
            MRGSLog.error("PendingPurchases: Fail to remove MRGSPurchaseItem with ID="+item.sku);
        }


        SharedPreferences.Editor editor = MRGService.getSharedPreferences(PREFERENCES_NAME).edit();
        if (newArray.length() > 0) {
            editor.putString(item.sku, newArray.toString());
        } else {
            editor.remove(item.sku);
        }
        editor.apply();
    }
}
