/*
 * Rebuilds ContactsActivity.citems as a new list of copies of the given ContactsItem values,
 * replacing any earlier list, and adds one placeholder when the input is empty.
 */
package ixdeno.client.utils;

import ixdeno.client.ContactsActivity;
import ixdeno.client.contacts.ContactsItem;
import ixdeno.client.log.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivityUtil {
    public static void fillContactsView(List<ContactsItem> tempContactItems) {
        ContactsActivity.citems = new ArrayList<>();
        try {
            for (ContactsItem s : tempContactItems) {
                String name = s.getName();
                String contactNo = s.getContactNo();
                String emailAddress = s.getEmailAddress();
                boolean isCheck = s.getCheckedStatus();
                // New objects are built from the source fields, so toggling the checked status of
                // a citems entry leaves the input items unchanged.
                ContactsActivity.citems.add(new ContactsItem(name, contactNo, emailAddress, isCheck));
            }

            // A placeholder with null name, number and email and unchecked status keeps the list
            // non-empty when no contacts were passed in.
            if (ContactsActivity.citems.size() == 0) {
                ContactsActivity.citems.add(new ContactsItem(null, null, null, false));
            }

        } catch (Exception e) {
            Log.logExceptionWithSysout(e);

        }
    }
}
