/*
 * Accumulates key presses as a stack of digit strings and renders them as a prefixed amount whose
 * last two digits are cents. Digit and delete presses push to and pop from the stack, and getValue
 * builds the display text from it. getValueForDouble removes the thousands comma from that text.
 */
package com.beltara.utils;

import android.util.Log;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Collects the digits typed on a keypad and formats them as an amount.
 */
public class KeyboardValue
{
    private static final String TAG = KeyboardValue.class.getSimpleName();

    protected final String prefix;
    /**
     * Pressed keys in order, with index 0 being the first one typed; subclasses read it directly.
     */
    protected final Stack<String> st;

    public KeyboardValue(String prefix)
    {
        this.prefix = prefix;
        st = new Stack<String>();
    }

    //---------------------------------------------------------------------------------------------
    public int size()
    {
        return st.size();
    }

    public String getValue()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);

        int size = st.size();
        // Pads short inputs with leading zeros so there are always two cent digits: one digit 5
        // gives 0.05, and two digits 4 and 5 give 0.45.
        switch (size)
        {
            case 0:
                sb.append("0.00");
                break;
            case 1:
                sb.append("0.0");
                break;
            case 2:
                sb.append("0.");
                break;
        }

        for (int i = 0; i < st.size(); i++)
        {
            sb.append(st.get(i));

            //cents
            if ((i == (size - 3))) // dot before the last two digits
                sb.append(".");

            // Adds thousands separator.
            if ((i == (size - 6))) // comma before the last five digits
                sb.append(",");
        }

        return sb.toString();
    }

    public String getValueForDouble()
    {
        // Removes only the comma, so the prefix stays in the result.
        return getValue().replace(",", "");
    }

    public void numberKeyPressed(String number)
    {
        Log.d(TAG, "== numberKeyPressed() ==");
        st.push(number);
    }

    public void deleteKeyPressed()
    {
        Log.d(TAG, "== deleteKeyPressed() ==");
        // Popping an empty stack throws; catching it turns delete with no input into a logged
        // no-op.
        try
        {
            st.pop();
        }
        catch (EmptyStackException e)
        {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    public void clear()
    {
        Log.d(TAG, "== clear() ==");
        st.clear();
    }
}
