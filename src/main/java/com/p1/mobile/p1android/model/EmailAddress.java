/*
 * Immutable email address with a label. Equality compares only the email string, so two entries
 * that differ only in label count as equal, and AddressBookContact list comparisons rely on this.
 */
package com.p1.mobile.p1android.model;

public class EmailAddress implements IContactInformation {
    private final String email;

    private final String label;

    public EmailAddress(String email, String label) {
        this.email = email;
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EmailAddress) {
            EmailAddress otherEmail = ((EmailAddress) o);
            return email.equals(otherEmail.getEmail());
        }
        return false;
    }
}
