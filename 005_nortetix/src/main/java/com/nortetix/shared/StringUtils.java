package com.nortetix.shared;

/**
 * String helpers.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * @return String.valueOf(o), but null for null
     */
    public static String nullableValueOf( Object o )
    {
        return o == null ? null : String.valueOf( o );
    }

    /**
     * @return whether s is null, empty or only whitespace
     */
    public static boolean isEmptyOrWhitespace( String s )
    {
        return s == null || s.trim().isEmpty();
    }
}
