/*
 * Stand-in for org.json.me (the Java ME port of org.json), which no registry serves. It hands the
 * work on to Android's own org.json; only the members the project calls are here.
 */
package org.json.me;

/**
 * Thrown when a JSON text cannot be parsed or a value is missing or of the wrong type.
 */
public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
