/*
 * Turns a store's purchase JSON into a purchase record, keeping the parsed map in dictionary and
 * copying selected values into public fields. Google-style input uses keys such as productId and
 * purchaseToken, while the Samsung path reads m-prefixed keys and writes their values back under
 * the Google names. The developerPayload entry is a JSON string that is parsed a second time to
 * get developerPayload and userId. toJSON and fromJSON move a subset of the fields to and from
 * org.json objects, and fromJSON restores only sku, price, type, title, description, transactionId
 * and an optional rewardToken.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 @class MRGSPurchaseItem
 @brief Данный объект описывает элемент совершенной покупки.
 */
public class MRGSPurchaseItem {

    public String sku = null;
    /**< Идентификатор покупаемого товара */

    public String price = null;
    /**< Локализованная цена покупаемого товара */

    public String title = null;
    /**< Локализованное имя товара */

    public String type = null;
    /**< Тип покупки: подписка или разовая покупка */

    public String description = null;
    /**< Описание покупаемого товара */

    public MRGSMap dictionary = null;
    /**< Исходные данные из стора */

    public String purchaseToken = null;
    /**< Маркер покупки */

    public String transactionId = null;
    /**< Идентификатор транзакции покупки */

    public int resultCode = -1;
    /**< Код результата покупки */

    public String rawPurchaseInfo = null;
    /**< Строка, возвращенная магазином. */

    public String developerPayload = null;
    /**< Приватные данные от разработчика */

    public String userId = null; // User identifier
    /**< Идентификатор пользователя */

    public String rewardToken = null;
    /**< Токен для начисления вознаграждения */

    public static MRGSPurchaseItem createWithPurchaseInfo(final String purchaseInfo) {
        // Passes a null type, so the type is taken from the "type" key of the parsed map.
        return createWithPurchaseInfoWithType(purchaseInfo, null);
    }

    /**
     * A non-null type argument wins over the map; for example, passing "subs" keeps "subs" even
     * when the JSON says "inapp".
     */
    public static MRGSPurchaseItem createWithPurchaseInfoWithType(final String purchaseInfo, final String type) {
        MRGSPurchaseItem purchase = new MRGSPurchaseItem();

        purchase.rawPurchaseInfo = purchaseInfo;
        // Every later line dereferences this map, so purchaseInfo must parse into a map here.
        purchase.dictionary = MRGSJson.mapWithString(purchaseInfo);

        // Each value is cast to String, so a key holding a non-string value throws
        // ClassCastException.
        purchase.sku = (String) purchase.dictionary.valueForKey("productId");
        purchase.price = (String) purchase.dictionary.valueForKey("price");
        purchase.type = (type != null ? type : (String) purchase.dictionary.valueForKey("type"));
        purchase.title = (String) purchase.dictionary.valueForKey("title");
        purchase.description = (String) purchase.dictionary.valueForKey("description");
        purchase.purchaseToken = (String) purchase.dictionary.valueForKey("purchaseToken");
        if (purchase.dictionary.containsKey("developerPayload")) {
            // The payload is itself JSON text and is parsed again; if that parse gives null,
            // developerPayload and userId stay null.
            String payloadObject = (String) purchase.dictionary.valueForKey("developerPayload");
            MRGSMap dict = MRGSJson.mapWithString(payloadObject);
            if (dict != null) {
                purchase.developerPayload = (String) (dict.objectForKey("developerPayload"));
                purchase.userId = (String) (dict.objectForKey("userId"));
            }
        }

        // rewardToken is set only when the key exists, and isRewarded relies on that.
        if (purchase.dictionary.containsKey("rewardToken")) {
            purchase.rewardToken = (String) purchase.dictionary.objectForKey("rewardToken");
        }

        return purchase;
    }

    /**
     * Reads Samsung key names but leaves rawPurchaseInfo and purchaseToken null.
     */
    static MRGSPurchaseItem fromSamsungJSON(String json) throws JSONException {
        MRGSPurchaseItem purchase = new MRGSPurchaseItem();

        purchase.dictionary = MRGSJson.mapWithString(json);

        purchase.sku = (String) purchase.dictionary.valueForKey("mItemId");
        purchase.price = (String) purchase.dictionary.valueForKey("mItemPriceString");
        purchase.type = (String) purchase.dictionary.valueForKey("mType");
        purchase.title = (String) purchase.dictionary.valueForKey("mItemName");
        purchase.description = (String) purchase.dictionary.valueForKey("mItemDesc");

        // Copies the values under the Google key names, so code that looks up productId or price
        // in dictionary works for both stores.
        purchase.dictionary.addObject("productId", purchase.sku);
        purchase.dictionary.addObject("price", purchase.price);
        purchase.dictionary.addObject("type", purchase.type);
        purchase.dictionary.addObject("title", purchase.title);
        purchase.dictionary.addObject("description", purchase.description);

        return purchase;
    }

    /**
     @brief Валюта по данным Google Play In-App Billing
     */
    public String getCurrency() {
        // Returns an empty string, not null, when there is no map or no price_currency_code entry.
        // toString lets a non-string value through.
        if (dictionary != null) {
            Object code = dictionary.get("price_currency_code");
            if (code != null) {
                return code.toString();
            }
        }
        return "";
    }

    /**
     @brief Цена в микроединицах по данным Google Play In-App Billing
     */
    public String getPriceMicros() {
        if (dictionary != null) {
            // A numeric entry such as 990000 comes back as the text "990000".
            Object micros = dictionary.get("price_amount_micros");
            if (micros != null) {
                return micros.toString();
            }
        }
        return "";
    }

    public boolean isRewarded() {
        // True only when rewardToken is non-null and not empty.
        return !MRGSStringUtils.isEmpty(rewardToken);
    }

    public JSONObject toJSON() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sku", sku);
            jsonObject.put("price", price);
            jsonObject.put("type", type);
            jsonObject.put("title", title);
            jsonObject.put("description", description);
            jsonObject.put("transactionId", transactionId);
            jsonObject.put("purchaseToken", purchaseToken);
            jsonObject.put("developerPayload", developerPayload);
            jsonObject.put("userId", userId);
            // The key is written only when a token exists, which matches the has() check in
            // fromJSON.
            if (rewardToken != null) {
                jsonObject.put("rewardToken", rewardToken);
            }
            return jsonObject;
        } catch (JSONException e) {
            // On failure the error is logged and the method returns null, so callers must handle
            // null.
            MRGSLog.error("Fail to serialize to JSON MRGSPurchaseItem: " + this.toString());
        }
        return null;
    }

    /**
     * getString throws when a key is missing. toJSON drops keys whose value is null, so an item
     * saved with any of these six fields null cannot be read back. purchaseToken, developerPayload
     * and userId are not restored.
     */
    public static MRGSPurchaseItem fromJSON(JSONObject jsonObject) throws JSONException {
        MRGSPurchaseItem result = new MRGSPurchaseItem();
        result.sku = jsonObject.getString("sku");
        result.price = jsonObject.getString("price");
        result.type = jsonObject.getString("type");
        result.title = jsonObject.getString("title");
        result.description = jsonObject.getString("description");
        result.transactionId = jsonObject.getString("transactionId");
        if (jsonObject.has("rewardToken")) {
            result.rewardToken = jsonObject.getString("rewardToken");
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MRGSPurchaseItem = {");
        if (null != sku) {
            sb.append("  sku = ").append(sku).append(";\n");
        }
        if (price != null) {
            sb.append("  price = ").append(price).append(";\n");
        }

        if (null != title) {
            sb.append("  title = ").append(title).append(";\n");
        }

        if (type != null) {
            sb.append("  type = ").append(type).append(";\n");
        }
        if (description != null) {
            sb.append("  description = ").append(description).append(";\n");
        }
        if (dictionary != null) {
            sb.append("  dictionary = ").append(dictionary.toString()).append(";\n");
        }
        if (transactionId != null) {
            sb.append("  transactionId = ").append(transactionId).append(";\n");
        }
        // resultCode is always printed; its default is -1.
        sb.append("  resultCode = ").append(resultCode).append(";\n");

        sb.append("}\n");
        return sb.toString();
    }
}
