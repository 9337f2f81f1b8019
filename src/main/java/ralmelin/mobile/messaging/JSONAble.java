/*
 * Implementations write themselves as JSON text and refill themselves from it.
 */
package ralmelin.mobile.messaging;

/**
 * A message that travels as JSON text.
 */
public interface JSONAble {

    String toJSON();

    void fromJSON(String jsonString);
}
