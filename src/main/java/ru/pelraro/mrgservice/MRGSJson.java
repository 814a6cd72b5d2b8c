package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON to and from MRGSMap/MRGSList: objects become MRGSMap with String keys, arrays MRGSList,
 * whole numbers Integer (Long when too big for an int).
 */
public class MRGSJson {

    /**
     * @return the map, or null when the text is not a JSON object
     */
    public static MRGSMap mapWithString(String json) {
        // Null, malformed text and text with anything after the first value all give null, so
        // callers cannot tell these cases apart.
        Object value = parse(json);
        return value instanceof MRGSMap ? (MRGSMap) value : null;
    }

    /**
     * @return the list, or null when the text is not a JSON array
     */
    public static MRGSList listWithString(String json) {
        Object value = parse(json);
        return value instanceof MRGSList ? (MRGSList) value : null;
    }

    public static String stringWithMap(MRGSMap map) {
        try {
            return toJson(map).toString();
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson can not write map: " + e.getMessage());
            return null;
        }
    }

    /**
     * The only entry for parsing. A null string is returned as null before the tokener sees it.
     */
    private static Object parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(json);
            Object value = fromJson(tokener.nextValue());
            // Trailing text after the first value, as in "{} x", fails the whole parse, so a
            // caller never gets the first part of a longer text.
            return tokener.more() ? null : value;
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // A long that fits in an int comes back as Integer: 5 gives Integer 5, 3000000000 stays
        // Long. Other numbers and strings pass through as the tokener gave them.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        // JSONObject.NULL becomes Java null, so a JSON null member is kept in the map as a key
        // with a null value.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are written through String.valueOf, so Integer key 1 is written
                // as "1" and reads back as a String.
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // a null map value leaves its key out (JSONObject.put drops it), as readers test presence
        return value;
    }
}
