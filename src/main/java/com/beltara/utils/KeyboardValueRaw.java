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
        for (Object number : st)
            sb.append((String) number);

        return sb.toString();
    }
}
