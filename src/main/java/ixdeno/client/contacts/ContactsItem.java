/*
 * Mutable contact record of name, number, e-mail and checked flag that sorts by name and prints as
 * its address or as a normalised phone number.
 */
package ixdeno.client.contacts;

import ixdeno.client.utils.Global;

public class ContactsItem implements Comparable<ContactsItem>{

	private String name;
	private String contactNumber;
	private String email;
	private boolean isChecked;

	public ContactsItem(String n, String number, String e, boolean checked)
	{
		name = n;
		contactNumber = number;
		email = e;
		isChecked = checked;
	}
	public void setName(String n) { name = n; }
	public String getName() { return name; }
	public void setContactNo(String number) { contactNumber = number; }
	public String getContactNo() { return contactNumber; }
	public void setEmailAddress(String e) { email = e; }
	public String getEmailAddress() { return email; }
	public boolean getCheckedStatus() { return isChecked; }
	public void setCheckedStatus(boolean b) { isChecked = b; }

	/**
	 * Orders by name ignoring case; a null name on this item throws IllegalArgumentException.
	 */
	public int compareTo(ContactsItem o) 
	{		
     if(this.name != null)
        return this.name.toLowerCase().compareTo(o.getName().toLowerCase()); 
     else 
        throw new IllegalArgumentException();
	}
	
	public String toString()
	{
		if(email != null && email.trim().length() > 0 && email.contains("@"))
			return email;
		else
			return formatContactNumber(contactNumber);
	}
	
	/**
	 * Strips spaces, parentheses and hyphens, drops one leading zero, then prefixes '+' and
	 * Global.USER_COUNTRY_CODE when that code is positive and no '+' is present. With code 44,
	 * "(012) 345-678" becomes "012345678", then "12345678", then "+4412345678".
	 */
	public static String formatContactNumber(String contactNo)
	{
		String out = contactNo.trim().replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "");
		if(out.startsWith("0"))
			out = out.substring(1);
		
		out = (Global.USER_COUNTRY_CODE > 0 && !out.startsWith("+")) ? "+" + Global.USER_COUNTRY_CODE + out : out;
		return out;
	}
}
