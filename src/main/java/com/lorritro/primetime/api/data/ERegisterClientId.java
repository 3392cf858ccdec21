/*
 * Two constants, PASSWORD and REDIRECT_URI, each constructed with a lowercase string kept in a
 * private field.
 */
package com.lorritro.primetime.api.data;

public enum  ERegisterClientId
{
    PASSWORD("password"),
    REDIRECT_URI("redirect_uri");

    private String value;

    ERegisterClientId(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
