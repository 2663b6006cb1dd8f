/*
 * Label accessor shared by PhoneNumber and EmailAddress entries.
 */
package com.p1.mobile.p1android.model;

public interface IContactInformation {
    public String getLabel();
}
