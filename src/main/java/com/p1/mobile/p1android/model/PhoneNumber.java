/*
 * Immutable phone number holding a number string, a raw string and a label. Equality compares only
 * number, so entries that differ in raw form or label count as equal.
 */
package com.p1.mobile.p1android.model;

public class PhoneNumber implements IContactInformation {

    private final String numberRawString;
    private final String number;
    private final String label;
    
    /**
     * The parameter order puts number before numberRawString, which is the reverse of the field
     * declarations, so callers must pass them in this order.
     */
    public PhoneNumber(String number, String numberRawString, String label) {
        this.number = number;
        this.numberRawString = numberRawString;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public String getNumberRawString() {
        return numberRawString;
    }

    @Override
    public String getLabel() {
        return label;
    }
    
    @Override
    public boolean equals(Object o) {
        if(o instanceof PhoneNumber) {
            PhoneNumber otherPhoneNumber = ((PhoneNumber) o);
            return number.equals(otherPhoneNumber.getNumber());
        }
        return false;
    }
}
