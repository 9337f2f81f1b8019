/*
 * Stand-in for org.json.me (the Java ME port of org.json), which no registry serves. It hands the
 * work on to Android's own org.json; only the members the project calls are here.
 */
package org.json.me;

/**
 * An unordered collection of name/value pairs. getString gives any value as text, numbers
 * included, and put with a null value removes the name instead of failing.
 */
public class JSONObject {

    /**
     * Every call goes to Android's org.json.JSONObject, so coercion and error messages are
     * Android's; its JSONException is rewrapped as this package's with only the message, dropping
     * the cause.
     */
    private final org.json.JSONObject delegate;

    public JSONObject() {
        delegate = new org.json.JSONObject();
    }

    public JSONObject(String source) throws JSONException {
        try {
            delegate = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public boolean has(String key) {
        return delegate.has(key);
    }

    public String getString(String key) throws JSONException {
        try {
            return delegate.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public int getInt(String key) throws JSONException {
        try {
            return delegate.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public long getLong(String key) throws JSONException {
        try {
            return delegate.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            delegate.put(key, value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    public String toString() {
        return delegate.toString();
    }
}
