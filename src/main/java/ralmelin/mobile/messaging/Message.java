/*
 * Shared base that gives message classes a parse-based int check.
 */
package ralmelin.mobile.messaging;

/**
 * Base of the messages exchanged with the switch.
 */
public abstract class Message {

    /**
     * True when the text is a whole number that fits an int; null and "" are not.
     */
    protected boolean isInteger(String value) {
        try {
            // A leading sign is accepted, spaces and decimals are not, and "2147483648" fails
            // because it overflows.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
