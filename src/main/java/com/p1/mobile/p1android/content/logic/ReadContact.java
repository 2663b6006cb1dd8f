/*
 * Builds cached contacts from email and phone lists and sends the whole cached contact set to the
 * server for matching. requestContact gets or creates the shared Contact keyed by an id derived
 * from both lists, and seeds its data only when it is still empty. matchWithAPI serializes every
 * cached contact on the background network handler, saves the returned objects, finds each
 * returned contact again by its hashed emails or numbers, fills and notifies it, then tells the
 * optional listener on the main thread. Every read or write of a Contact goes through an IO
 * session that is closed in a finally block.
 */
package com.p1.mobile.p1android.content.logic;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Contact;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.content.parsing.ContactParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.Collection;
import java.util.List;

public class ReadContact {

    public static final String TAG = ReadContact.class.getSimpleName();

    /**
     * Called on the main looper only after a match response has been fully processed, never after
     * a failed attempt.
     */
    public interface ContactMatchListener {

        public void onContactsMatched();
    }

    public static Contact requestContact(List<String> emails,
        List<String> phoneNumbers, IContentRequester requester) {

        // The id is derived from both lists, so the same emails and numbers map to the same cached
        // Contact.
        String id = Contact.generateId(emails, phoneNumbers);

        Contact contact = ContentHandler.getInstance().getContact(id, requester);

        Contact.ContactIOSession io = contact.getIOSession();
        try {
            // Only a fresh, empty contact is seeded; an existing one keeps its stored data, so
            // repeated calls with the same id do not overwrite it.
            if (io.isEmpty())
            {
                io.setEmails(emails);
                io.setNumbers(phoneNumbers);
            }

        }
        finally
        {
            io.close();
        }

        return contact;
    }

    public static void matchWithAPI(final ContactMatchListener listener) {
        // The collection is taken on the caller's thread, before the background task runs.
        final Collection<Contact> contacts = ContentHandler
            .getInstance()
            .getAllContacts();

        ContentHandler.getInstance().getBackgroundNetworkHandler().post(new
            RetryRunnable()
        {

            @Override
            public void run() {
                String contactsRequest = ReadContentUtil.netFactory.createContactsRequest();
                try {
                    Network net = NetworkUtilities.getNetwork();

                    JsonObject sentJson = ContactParser
                        .serializeContacts(contacts);
                    JsonObject response = net.makePostRequest(contactsRequest,
                        sentJson);

                    JsonObject data = response.getAsJsonObject("data");
                    // All objects in the data block are stored first, and only then is the
                    // contacts array walked.
                    ReadContentUtil.saveAllObjects(data);

                    JsonArray contactArray = data.getAsJsonArray("contacts");
                    for (JsonElement contact : contactArray) {
                        JsonObject contactJson = contact.getAsJsonObject();

                        Contact matchedContact = findContact(contactJson);
                        // A returned entry with no cached counterpart is skipped.
                        if (matchedContact == null)
                            continue;

                        Contact.ContactIOSession io = matchedContact
                            .getIOSession();
                        try {
                            // An empty contact here is logged as a mismatch, but it is still
                            // filled from the JSON below.
                            if (io.isEmpty())
                                Log.e(TAG, "Could not properly match a contact");
                        }
                        finally {
                            io.close();
                        }

                        ContactParser.parserToContact(matchedContact,
                            contactJson);
                        matchedContact.notifyListeners();
                    }

                    notifyContactsMatched(listener);

                    Log.d(TAG, "All listeners notified as result of contact match");
                }
                catch (Exception e) {
                    Log.e(TAG, "Failed to match contacts", e);

                    // Any exception, from the network, parsing or a missing data field, schedules
                    // another attempt through RetryRunnable, and the listener is not called.
                    retry();
                }
            }

        });
    }

    /**
     * Looks up a cached contact by the hashed values in one returned entry. Hashed emails win, and
     * numbers are used only when there are no emails; the result stays null when the entry has
     * neither.
     */
    private static Contact findContact(JsonObject json) {
        Contact contact = null;

        List<String> hashedEmails = ContactParser.getHashedEmails(json);

        if (!hashedEmails.isEmpty())
            contact = ContentHandler.getInstance().getContact(
                Contact.generateIdFromHash(hashedEmails, null), null);
        else {
            List<String> hashedPhoneNumbers = ContactParser
                .getHashedNumbers(json);

            if (!hashedPhoneNumbers.isEmpty())
                contact = ContentHandler.getInstance().getContact(
                    Contact.generateIdFromHash(hashedEmails,
                        hashedPhoneNumbers), null);
        }

        return contact;
    }

    private static void notifyContactsMatched(
        final ContactMatchListener listener) {
        if (listener != null)
        {
            // run() executes on the background network handler, so a main-looper Handler moves the
            // callback to the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable toRun = new Runnable()
            {
                @Override
                public void run() {
                    listener.onContactsMatched();
                }
            };
            handler.post(toRun);
        }

    }
}
