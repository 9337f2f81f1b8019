package com.beltara.utils;

/**
 * Returns the typed digits without prefix or formatting.
 */
public class KeyboardValueRaw
        extends KeyboardValue
{
    public KeyboardValueRaw(String prefix)
    {
        super(prefix);
    }

    /**
     * Ignores the prefix; an empty stack gives "".
     */
    @Override
    public String getValue()
    {
        StringBuilder sb = new StringBuilder();
        for (String number : st)
            sb.append(number);

        return sb.toString();
    }
}
