/*
 * Converts contacts to and from the JSON used for contact matching. serializeContacts wraps one
 * object per contact in a "contacts" array and sends only encoded forms of emails and phone
 * numbers. getHashedEmails and getHashedNumbers read those encoded values back from one such
 * contact object, and parserToContact applies a server reply to a Contact. Each method that
 * touches a Contact works through its IO session and closes it in a finally block, so the session
 * is released even when parsing throws.
 */
package com.p1.mobile.p1android.content.parsing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Contact;
import com.p1.mobile.p1android.util.Md5Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactParser {
    public static final String TAG = ContactParser.class.getSimpleName();
    public static final String CONTACTS = "contacts";
    public static final String EMAILS = "emails";
    public static final String NUMBERS = "phone_numbers";
    public static final String NUMBER = "address";
    public static final String HASH_11 = "hash_11";
    public static final String HASH_8 = "hash_8";
    public static final String HASH_6 = "hash_6";
    public static final String SOURCE = "source";
    public static final String HASH = "hash";
    public static final String OTHER_USER = "other_user";
    public static final String ID = "id";
    public static final String ANDROID = "android";
    public static final String ADDRESS = "address";

    public static void parserToContact(Contact contact, JsonObject json) {
        Contact.ContactIOSession io = contact.getIOSession();
        try {
            // A reply without other_user, or with it set to null, leaves the user id untouched but
            // still marks the contact valid below.
            if (json.has(OTHER_USER)) {
                if (!json.get(OTHER_USER).isJsonNull()) {
                    io.setUserId(json.getAsJsonObject(OTHER_USER).get(ID).getAsString());
                }
            }
            io.setValid(true);
        } finally {
            io.close();
        }
    }

    public static JsonObject serializeContacts(Collection<Contact> contacts) {
        JsonObject result = new JsonObject();
        JsonArray array = new JsonArray();
        for (Contact contact : contacts)
            array.add(serializeContact(contact));
        // An empty collection still yields a "contacts" key holding an empty array.
        result.add(CONTACTS, array);
        return result;
    }

    private static JsonObject serializeContact(Contact contact) {
        JsonObject json = new JsonObject();
        Contact.ContactIOSession io = contact.getIOSession();
        try {
            // A null email or number list leaves that key out entirely, while an empty list writes
            // an empty array.
            if (io.getEmails() != null) {
                JsonArray emails = new JsonArray();
                for (String email : io.getEmails()) {
                    JsonObject emailObject = new JsonObject();
                    // address is always sent blank, so only the value from Md5Utils.encode
                    // identifies the email.
                    emailObject.addProperty(ADDRESS, "");
                    emailObject.addProperty(HASH, Md5Utils.encode(email));
                    emails.add(emailObject);
                }
                json.add(EMAILS, emails);
            }
            if (io.getNumbers() != null) {
                JsonArray numbers = new JsonArray();
                for (String number : io.getNumbers()) {
                    JsonObject numberObject = new JsonObject();
                    numberObject.addProperty(ADDRESS, "");
                    // Each number is sent as three values from Md5Utils.encodeLast11, encodeLast8
                    // and encodeLast6, stored under hash_11, hash_8 and hash_6.
                    numberObject.addProperty(HASH_11, Md5Utils.encodeLast11(number));
                    numberObject.addProperty(HASH_8, Md5Utils.encodeLast8(number));
                    numberObject.addProperty(HASH_6, Md5Utils.encodeLast6(number));
                    numbers.add(numberObject);
                }
                json.add(NUMBERS, numbers);
            }
            json.addProperty(SOURCE, ANDROID);
        } finally {
            io.close();
        }
        return json;
    }

    public static List<String> getHashedEmails(JsonObject json) {
        List<String> hashes = new ArrayList<String>();
        // Without an emails key the result is an empty list, never null.
        if (json.has(EMAILS)) {
            for (JsonElement email : json.getAsJsonArray(EMAILS)) {
                JsonObject emailJson = email.getAsJsonObject();
                hashes.add(emailJson.get(HASH).getAsString());
            }
            return hashes;
        } else
            return hashes;
    }

    public static List<String> getHashedNumbers(JsonObject json) {
        List<String> hashes = new ArrayList<String>();
        if (json.has(NUMBERS)) {
            for (JsonElement number : json.getAsJsonArray(NUMBERS)) {
                JsonObject numberJson = number.getAsJsonObject();
                // Only hash_6 is collected, and hash_11 and hash_8 on each entry are ignored here.
                hashes.add(numberJson.get(HASH_6).getAsString());
            }
            return hashes;
        } else
            return hashes;
    }
}
