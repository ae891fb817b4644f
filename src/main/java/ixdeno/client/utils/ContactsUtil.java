/*
 * Reads device contacts on Global.executor with an AsyncTask. Phone rows are read first, then
 * email rows, merged by contact id. The merged items are appended to Global.deviceContactsList on
 * the main thread, and the listener is then notified. Global.myContactsReadStatus becomes 1 before
 * the work starts and 2 when both queries finish in the background. The shared list is filled only
 * afterwards in onPostExecute, so a reader can see status 2 before the new items arrive.
 */
package ixdeno.client.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import ixdeno.client.contacts.ContactsItem;
import ixdeno.client.contacts.ContactsReadStateListener;
import ixdeno.client.log.Log;

import java.util.LinkedHashMap;
import java.util.Vector;

public class ContactsUtil {
    public static void readContactsList(final Context context, final ContactsReadStateListener contactsReadStateListener) {
        new AsyncTask<Void, Void, Void>() {
            // The map and the vector hold the same ContactsItem objects: the map finds an item by
            // contact id, and the vector keeps insertion order for the final list.
            LinkedHashMap<Integer, ContactsItem> tempContactItemMap = new LinkedHashMap<Integer, ContactsItem>();
            Vector<ContactsItem> tempContactItemList = new Vector<ContactsItem>();

            @Override
            protected void onPreExecute() {
                Global.myContactsReadStatus = 1;
            }

            @Override
            protected Void doInBackground(Void... voids) {

                long start = SystemClock.uptimeMillis();
                Uri Contacts = CommonDataKinds.Phone.CONTENT_URI;
                // Phone rows with a number, sorted by display name; a contact with several numbers
                // gives several rows.
                Cursor contactscursor = context.getContentResolver().query(
                        Contacts,
                        new String[]{
                                CommonDataKinds.Phone.NUMBER,
                                CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.CONTACT_ID},
                        ContactsContract.Data.HAS_PHONE_NUMBER, null,
                        CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

                Log.addLogEntryWithSysout("\t ******************Total number of contacts reading from mobile: " + contactscursor.getCount());

                contactscursor.moveToFirst();
                while (!contactscursor.isAfterLast()) {
                    String phoneNumber = contactscursor.getString(contactscursor
                            .getColumnIndex(CommonDataKinds.Phone.NUMBER));
                    String displayName = contactscursor.getString(contactscursor
                            .getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                    int id = contactscursor.getInt(contactscursor
                            .getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));


                    // Each phone row becomes its own item with an empty email and unchecked
                    // status. When one contact id has several numbers, the map keeps only the last
                    // item, so a later email lands on that one.
                    ContactsItem tempContactItem = new ContactsItem(displayName, phoneNumber, "", false);
                    tempContactItemList.add(tempContactItem);
                    tempContactItemMap.put(id, tempContactItem);
                    contactscursor.moveToNext();
                }

                contactscursor.close();

                long ts = SystemClock.uptimeMillis();
                android.util.Log.d("END", "TimeForContacts " + (ts - start) + " ms");

                // Email rows with no selection, sorted by display name.
                Uri uri = CommonDataKinds.Email.CONTENT_URI;
                Cursor cursor = context.getContentResolver().query(uri, new String[]{CommonDataKinds.Email.DISPLAY_NAME, CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.DATA,},
                        null, null,
                        CommonDataKinds.Email.DISPLAY_NAME + " ASC");

                Log.addLogEntryWithSysout("\t ******************Total number of emails reading from mobile: " + cursor.getCount());

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int contactid = cursor.getInt(cursor
                            .getColumnIndex(CommonDataKinds.Email.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DISPLAY_NAME));
                    cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.CONTACT_ID));
                    String email = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA));

                    // Example: contact 7 has a phone row, so its email is set on that existing
                    // item; contact 9 has only an email, so it gets a new item with an empty
                    // number. Such email-only items land after all phone items. A second email for
                    // the same id overwrites the first through setEmailAddress.
                    if (tempContactItemMap.containsKey(contactid)) {
                        tempContactItemMap.get(contactid).setEmailAddress(email);
                    } else {
                        ContactsItem tempContactItem = new ContactsItem(name, "", email, false);
                        tempContactItemList.add(tempContactItem);
                        tempContactItemMap.put(contactid, tempContactItem);
                    }
                    cursor.moveToNext();
                }
                cursor.close();

                android.util.Log.d("END", "TimeForEmails " + (SystemClock.uptimeMillis() - ts) + " ms");
                Global.myContactsReadStatus = 2;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The shared list is locked while appending; addAll does not clear it, so another
                // call appends the contacts again.
                synchronized (Global.deviceContactsList) {
                    Global.deviceContactsList.addAll(tempContactItemList);
                }
                Log.addLogEntryWithSysout("*====== COMPLETED ADDING CONTACTS");
                // The listener always receives true here.
                contactsReadStateListener.contactsReadCompleted(true);
            }
        }.executeOnExecutor(Global.executor);
    }

}
