/*
 * Turns a numbered list of AuthDetail records into one flat JSON object and back through
 * org.json.me. add keys each record by its 1-based position and puts it into two maps: a HashMap
 * for lookup and a LinkedHashMap that keeps insertion order. toJSON walks the ordered map, and
 * fromJSON fills both maps again through add.
 */
package ralmelin.mobile.messaging;

import org.json.me.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of authorization records, as a report answers it: the JSON holds each AuthDetail's JSON
 * under "1", "2", ... and their count under "n".
 */
public class AuthDetailList extends Message implements JSONAble {

    private final String COUNT = "n";

    /**
     * Iterating this HashMap does not follow key order; orderedList is the one to walk.
     */
    private final Map<String, AuthDetail> list = new HashMap<>();
    private final Map<String, AuthDetail> orderedList = new LinkedHashMap<>();

    /** Keyed "1", "2", ... */
    public Map<String, AuthDetail> getList() {
        return list;
    }

    /** The same records in the order of their keys. */
    public Map<String, AuthDetail> getOrderedList() {
        return orderedList;
    }

    public void add(AuthDetail detail) {
        // The key is the count plus one, so after two records the third gets "3"; both maps always
        // share the same keys.
        String key = String.valueOf(orderedList.size() + 1);
        list.put(key, detail);
        orderedList.put(key, detail);
    }

    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(COUNT, orderedList.size());
            for (Map.Entry<String, AuthDetail> entry : orderedList.entrySet()) {
                // Each value is the record's own JSON as a string, stored as text inside this
                // object.
                jsonObject.put(entry.getKey(), entry.getValue().toJSON());
            }
        } catch (Exception e) {
            throw new RuntimeException("No fue posible construir la lista de autorizaciones");
        }
        return jsonObject.toString();
    }

    /**
     * Replaces the records with those in the JSON; text that is not a list throws
     * IllegalArgumentException.
     */
    public void fromJSON(String jsonString) {
        // Both maps are cleared first, so if parsing fails partway the records read before the
        // failure remain.
        list.clear();
        orderedList.clear();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "n", or any missing key from "1" to n, ends in IllegalArgumentException; n
            // of 0 gives an empty list.
            int count = jsonObject.getInt(COUNT);
            for (int i = 1; i <= count; i++) {
                AuthDetail detail = new AuthDetail();
                detail.fromJSON(jsonObject.getString(String.valueOf(i)));
                add(detail);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Formato de Mensaje Incorrecto");
        }
    }
}
