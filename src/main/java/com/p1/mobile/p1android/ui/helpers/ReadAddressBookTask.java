/*
 * Reads every contact in the visible contact groups off the main thread and turns each into an
 * AddressBookContact holding a display name, phone numbers and email addresses. readAllContacts
 * queries the contact ids, then for each id reads that contact's data rows through
 * CreateAddressBookContactFromURI, which sorts the rows by MIME type into name, phone and email
 * handling. getNumber and getEmailAddress normalize single values, and createAddressBookContact
 * builds the result or returns null when a contact has neither phones nor emails, so such contacts
 * never reach the list. Duplicates are filtered at each level with equals-based contains checks.
 */
package com.p1.mobile.p1android.ui.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.p1.mobile.p1android.model.AddressBookContact;
import com.p1.mobile.p1android.model.EmailAddress;
import com.p1.mobile.p1android.model.PhoneNumber;
import com.p1.mobile.p1android.util.ContactLabelUtils;
import com.p1.mobile.p1android.util.PerformanceMeasure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 
 * used to retrieve all the contact persons contained in the contacts db  list and parse them into AddressBookContact objects 
 */
public abstract class ReadAddressBookTask extends AsyncTask<Void, Void, List<AddressBookContact>> {
	public static final String TAG = ReadAddressBookTask.class.getSimpleName();
    private static final Uri URI = ContactsContract.Contacts.CONTENT_URI;
    /**
     * Together with the selection argument "1" this keeps only contacts in groups flagged as
     * visible.
     */
    private static final String CONTACT_SELECTION = ContactsContract.Contacts.IN_VISIBLE_GROUP + "= ? ";
    private static final String[] CONTACT_SELECTION_ARGS = new String[]{String.valueOf(1)};
    /**
     * Sorts by the primary sort key with localized collation, so the returned list follows the
     * platform's contact order.
     */
    private static final String ORDER_BY = ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc";

    /**
     * DATA1 holds the value (name, number or address), DATA2 holds the type code used for the
     * label, and MIMETYPE tells which kind of row it is.
     */
    private static String[] CONTACT_PROJECTION = {
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.MIMETYPE};
    private Context mContext;

    public ReadAddressBookTask (Context context) {
        mContext = context;
    }

    @Override
    protected List<AddressBookContact> doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread, and the list returned here is the task's result.
        return readAllContacts(mContext);
    }
    
    
    /**
     * retrieves all the contacts from the db as AddressBookContact objects
     * @param context
     * @return list<AddressBookContact> the contactBook
     */
    private static List<AddressBookContact> readAllContacts(Context context) {
        List<AddressBookContact> contacts = new ArrayList<AddressBookContact>();
        ContentResolver contentResolver = context.getContentResolver();

        int start = PerformanceMeasure.startMeasure();
        // Only the _ID column is fetched here. Details come from one more query per contact, so
        // the cost grows with the number of contacts.
        Cursor cursor = contentResolver.query(
                URI,
                new String[]{ContactsContract.Contacts._ID}, CONTACT_SELECTION,
                CONTACT_SELECTION_ARGS, ORDER_BY);
        // A null cursor gives an empty list rather than an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // Builds the per-contact data directory URI by appending the id and the data
                // directory name to the contacts URI.
                Uri dataURI = Uri.parse(URI.toString() + "/" + id + "/" + ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                AddressBookContact p1Contact = CreateAddressBookContactFromURI(context, dataURI);
                // Null means the contact had no phone or email, and contains relies on
                // AddressBookContact equality to drop repeats.
                if (p1Contact != null && !contacts.contains(p1Contact)) {
                    contacts.add(p1Contact);
                }
            }
            cursor.close();
        }

        PerformanceMeasure.endMeasure(start, "ccc     performance ");

        return contacts;
    }
    
    /**
     * receives a contact URI and parses the required data from the contacts db into an AddressBookContact
     * @param context
     * @param contactUri
     * @return
     */
    public static AddressBookContact CreateAddressBookContactFromURI (Context context, Uri contactUri) {
    	// Stays null unless a structured-name row has a value; if several rows do, the last one
    	// read wins.
    	String displayName = null;
        ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        ArrayList<EmailAddress> emails = new ArrayList<EmailAddress>();
        ContentResolver contentResolver = context.getContentResolver();
        

        Cursor dataCursor = contentResolver.query(contactUri, CONTACT_PROJECTION,
                null, null, null);

        while (dataCursor.moveToNext()) {

            String data = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA1));
            // For phone and email rows DATA2 is the type code (home, work and so on) that is
            // passed to the label lookup.
            int data2 = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.Data.DATA2));
            String dataMimetype = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(dataMimetype)) {
                if (data != null) {
                    displayName = data;
                }

            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(dataMimetype)) {
                PhoneNumber number = getNumber(context, data, data2);

                // make sure no duplicate numbers
                if (number != null && !numbers.contains(number)) {
                    numbers.add(number);
                }

            }
            else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(dataMimetype)) {

                EmailAddress email = getEmailAddress(context, data, data2);

                if (email != null && !emails.contains(email)) {
                    emails.add(email);
                }
            }
        }
        dataCursor.close();
        return createAddressBookContact(displayName, numbers, emails);
    }


    /**
     * parse the different phone numbers
     * @param context
     * @param phone
     * @param type
     * @return PhoneNumber object according to the type of the phone
     */
    private static PhoneNumber getNumber(Context context, String phone, int type) {

        PhoneNumber phoneNumber = null;

        String number = null;
        String userLabel = "";
        if (phone != null) {

            number = phone;
            // A leading plus becomes the 00 international prefix before the stripping step, so "+1
            // 23-45" becomes "001 23-45" and then "0012345".
            if (phone.startsWith("+")) {
                number = phone.substring(1);
                number = "00".concat(number);
            }
            number = number.replaceAll("[^\\d]", "");

            userLabel = ContactLabelUtils.determinePhoneNumberLabel(type, context);

            // Keeps the digits-only form together with the raw input string and the label.
            phoneNumber = new PhoneNumber(number, phone, userLabel);
        }

        return phoneNumber;

    }

    /**
     * Parse the contact's different mails
     * @param context
     * @param email
     * @param type
     * @return EmailAddress object created...
     */
    private static EmailAddress getEmailAddress(Context context, String email, int type) {

        EmailAddress emailAddress = null;

        String address = null;
        String userLabel = "";

        // Values without an "@" give null, and the caller ignores that row.
        if (email != null && email.contains("@")) {

            address = email.replaceAll("\\s+", "");
            // email addresses should be lower cases
            address = address.toLowerCase(Locale.ROOT);

            userLabel = ContactLabelUtils.determineEmailLabel(type, context);

            emailAddress = new EmailAddress(address, userLabel);
        }

        return emailAddress;

    }

    /**
     * creates an AddressBookContact after it's details are parsed
     * @param displayName
     * @param numbers
     * @param emails
     * @return 
     */
    private static AddressBookContact createAddressBookContact(String displayName, ArrayList<PhoneNumber> numbers, ArrayList<EmailAddress> emails) {
        AddressBookContact p1Contact = null;
        // With no phone and no email the result is null, and the caller skips it even if a name
        // was found.
        if (emails.size() > 0 || numbers.size() > 0) {
            p1Contact = new AddressBookContact();

            // check for valid display name
            if (displayName == null) {
                // Without a name the first email is used, otherwise the first number's stored
                // digits; one of the lists is non-empty here, so get(0) always finds an element.
                if (emails.size() > 0) {
                    displayName = emails.get(0).getEmail();
                } else {
                    displayName = numbers.get(0).getNumber();
                }
            }
            p1Contact.setEmails(emails);
            p1Contact.setNumbers(numbers);
            p1Contact.setDisplayName(displayName);
        }
        return p1Contact;
    }
}
