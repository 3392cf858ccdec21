/*
 * Maturity levels ordered from youngest to adult, each carrying an integer from 0 to 3 that
 * getValue returns and toString prints as text.
 */
package com.lorritro.primetime.api.data;

public enum  EMaturityLevel
{
    Little_Kids(0),
    Older_Kids(1),
    Teens(2),
    Adults(3);

    private int maturityLevel;

    EMaturityLevel(int maturityLevel)
    {
        this.maturityLevel = maturityLevel;
    }

    public int getValue()
    {
        return this.maturityLevel;
    }

    @Override
    public String toString()
    {
        return String.valueOf(maturityLevel);
    }
}
