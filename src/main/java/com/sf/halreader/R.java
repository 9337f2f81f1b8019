package com.sf.halreader;

/**
 * Wrapper for resources.
 * 
 */
public final class R
{

    /**
     * Wrapper for Strings.
     */
    public final static class string
    {
        /**
         * App name.
         */
        public static final int app_name = 2131099648;
    }

    /**
     * Wrapper for Layouts.
     */
    public final static class layout
    {
        /**
         * Layout for main.
         */
        public static final int main = 2130968591;
    }

    /**
     * Wrapper for Drawables.
     */
    public final static class drawable
    {
        /**
         * Icon for launcher.
         */
        public static final int ic_launcher = 2130837549;
    }
}
