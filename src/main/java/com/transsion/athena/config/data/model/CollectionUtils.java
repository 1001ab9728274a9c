package com.transsion.athena.config.data.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionUtils {

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * list must not be null. An empty list gives "", and null elements print as "null".
     */
    public static String join(List<?> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * Folds the object's int values into one int with OR.
     */
    public static int parseDimension(JSONObject obj) {
        int dimension = 0;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            dimension |= obj.optInt(keys.next());
        }
        return dimension;
    }

    /**
     * Merges a new event into a stored one: "&add" keys add up, "&append" keys extend the stored
     * array, nested objects merge the same way, and any other key takes the new value.
     */
    public static void mergeJson(JSONObject from, JSONObject into) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = from.get(key);
            Object stored = into.opt(key);
            // Adds only when both sides are numbers. Otherwise the key falls through to the later
            // branches and, unless both are objects, the new value replaces the old.
            if (key.endsWith("&add") && value instanceof Number && stored instanceof Number) {
                Number a = (Number) stored;
                Number b = (Number) value;
                // One floating side makes the sum a double. Two integer sides are summed as long,
                // so 2 + 3 stores 5L.
                if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                    into.put(key, a.doubleValue() + b.doubleValue());
                } else {
                    into.put(key, a.longValue() + b.longValue());
                }
            } else if (key.endsWith("&append")) {
                // A stored scalar becomes the first element: stored 1 with new [2,3] gives
                // [1,2,3].
                JSONArray array = stored instanceof JSONArray ? (JSONArray) stored : new JSONArray();
                if (stored != null && !(stored instanceof JSONArray)) {
                    array.put(stored);
                }
                if (value instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        array.put(((JSONArray) value).get(i));
                    }
                } else {
                    array.put(value);
                }
                into.put(key, array);
            } else if (value instanceof JSONObject && stored instanceof JSONObject) {
                // Merges into the stored object in place, with the same key rules at every depth.
                mergeJson((JSONObject) value, (JSONObject) stored);
            } else {
                into.put(key, value);
            }
        }
    }

    /**
     * Hidden text stays hidden: no decoder ships with the library, so there is nothing to decode.
     */
    public static byte[] decodeHex(String hex) {
        return null;
    }
}
