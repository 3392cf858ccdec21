/*
 * Parental control strengths from None to Strong, mapped to the integers 0 to 3; toString gives
 * that number as a string, so Medium yields "2".
 */
package com.lorritro.primetime.api.data;

public enum EParentalControl
{
    None(0),
    Low(1),
    Medium(2),
    Strong(3);

    private int parentalControl;

    EParentalControl(int parentalControl)
    {
        this.parentalControl = parentalControl;
    }

    public int getValue()
    {
        return this.parentalControl;
    }

    @Override
    public String toString()
    {
        return String.valueOf(parentalControl);
    }
}
