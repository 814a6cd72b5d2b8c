package ru.pelraro.mrgservice;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The dictionary every part of the SDK passes around: request params, server replies, settings.
 */
public class MRGSMap extends HashMap<Object, Object> implements Serializable {
    private static final long serialVersionUID = 1L;

    public MRGSMap() {
        super();
    }

    public MRGSMap(Object key, Object value) {
        super();
        put(key, value);
    }

    /**
     * Puts the value and returns this map, so calls can be chained.
     */
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public void setObject(Object key, Object value) {
        put(key, value);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    /**
     * A key stored with a null value gives the default too, the same as a missing key.
     */
    public Object get(Object key, Object defaultValue) {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Walks nested maps along the given keys; null when a step is missing or not a map.
     */
    public Object getFromPath(String... path) {
        // An empty path returns this map itself.
        Object current = this;
        for (String key : path) {
            if (!(current instanceof MRGSMap)) {
                return null;
            }
            current = ((MRGSMap) current).get(key);
        }
        return current;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }

    /**
     * Shallow copy: nested maps and lists are shared with the original, so changing one changes
     * both.
     */
    @Override
    public MRGSMap clone() {
        return (MRGSMap) super.clone();
    }
}
