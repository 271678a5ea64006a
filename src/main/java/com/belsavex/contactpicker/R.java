package com.belsavex.contactpicker;

/**
 * Wrapper class for the resource identifiers.
 */
public final class R
{
    private R()
    {
    }
}
