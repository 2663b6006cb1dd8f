package com.p1.mobile.p1android.model;

import com.p1.mobile.p1android.content.Contact;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadContact;
import com.p1.mobile.p1android.content.logic.ReadUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for a contact in the contact book. Holds the phone numbers and emails of a contact.
 */
public class AddressBookContact implements IContentRequester {
    /**
     * List of all phone number of this contact.
     */
    private List<PhoneNumber> mNumbers = new ArrayList<PhoneNumber>();
    /**
     * List of all emails of this contact.
     */
    private List<EmailAddress> mEmails = new ArrayList<EmailAddress>();

    /**
     * Contact which has been requested for this contact info.
     */
    private Contact mContact;
    /**
     * Sort level of the contact in the contact book.
     */
    private String mSortLevel;
    /**
     * The display name of this contact.
     */
    private String mDisplayName;

    public Contact getContact() {
        return mContact;
    }

    public int getCount() {
        return mNumbers.size() + mEmails.size();
    }

    /**
     * Numbers come first, then emails. With 2 numbers and 3 emails, position 3 gives email index
     * 1. Positions at or past getCount() return null.
     */
    public IContactInformation getItem(int position) {
        IContactInformation info = null;
        if (!mNumbers.isEmpty() && mNumbers.size() > position) {
            info = mNumbers.get(position);
        } else if (!mEmails.isEmpty() && mNumbers.size() + mEmails.size() > position) {
            info = mEmails.get(position - mNumbers.size());
        }
        return info;
    }

    public String getSortLevel() {
        return mSortLevel;
    }

    public void setSortLevel(String sortLevel) {
        mSortLevel = sortLevel;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    @Override
    public void contentChanged(Content content) {
        // Assumes the content is a Contact. The session is closed in finally, even when validity
        // or user lookups throw.
        Contact.ContactIOSession ioSession = (Contact.ContactIOSession) content.getIOSession();
        try {
            if (ioSession.isValid()) {
                String userId = ioSession.getUserId();
                if (userId != null) {
                    // Only a contact linked to a user gets its display name replaced, by the
                    // user's preferred full name. The user session is closed before the contact
                    // session.
                    final User user = ReadUser.requestUser(userId, null);
                    User.UserIOSession userIOSession = user.getIOSession();
                    try {
                        mDisplayName = userIOSession.getPreferredFullName();
                    } finally {
                        userIOSession.close();
                    }
                }
            }
        } finally {
            ioSession.close();
        }
    }

    public List<PhoneNumber> getNumbers() {
        return mNumbers;
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show here and in
     * getItem.
     */
    public void setNumbers(ArrayList<PhoneNumber> numbers) {
        this.mNumbers = numbers;
    }

    public List<EmailAddress> getEmails() {
        return mEmails;
    }

    public void setEmails(ArrayList<EmailAddress> emails) {
        mEmails = emails;
    }

    /**
     * Returns a list of the email addresses as plain strings.
     * 
     * @return List of all email addresses for this contact.
     */
    public List<String> getEmailsAsStrings() {
        List<String> contactEmails = new ArrayList<String>();
        for (EmailAddress email : getEmails()) {
            contactEmails.add(email.getEmail());
        }
        return contactEmails;
    }

    /**
     * Returns a list of the phone numbers as plain strings.
     * 
     * @return List of all phone numbers for this contact.
     */
    public List<String> getNumbersAsStrings() {
        List<String> contactNumbers = new ArrayList<String>();
        for (PhoneNumber number : getNumbers()) {
            contactNumbers.add(number.getNumber());
        }
        return contactNumbers;
    }

    /**
     * Passes this as the requester and keeps the returned Contact for getContact().
     */
    public void requestContact() {
        mContact = ReadContact.requestContact(getEmailsAsStrings(), getNumbersAsStrings(), this);
    }

    public void rememberContact() {
        // Same lookup, but with no requester and the result discarded.
        ReadContact.requestContact(getEmailsAsStrings(), getNumbersAsStrings(), null);
    }

    /**
     * Compares display name, numbers and emails; sort level and contact are ignored. This object's
     * display name must not be null.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AddressBookContact) {
            AddressBookContact otherContact = ((AddressBookContact) o);
            return mDisplayName.equals(otherContact.getDisplayName()) && mNumbers.equals(otherContact.getNumbers())
                    && mEmails.equals(otherContact.getEmails());
        }
        return false;
    }
}
