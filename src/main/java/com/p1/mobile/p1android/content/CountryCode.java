/*
 * Immutable value holding a country name, its dialling code and an identifier string, all set once
 * in the constructor and only read afterwards.
 */
package com.p1.mobile.p1android.content;

/**
 * A country with its dialling code.
 */
public class CountryCode {
    private final String mCountry;
    private final String mCode;
    private final String mIdentifier;

    public CountryCode(String country, String code, String identifier) {
        mCountry = country;
        mCode = code;
        mIdentifier = identifier;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getCode() {
        return mCode;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
