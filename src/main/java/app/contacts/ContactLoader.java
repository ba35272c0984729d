/*
 * Reads the device address book through the Android contacts provider and turns it into Contact
 * objects keyed by lookup key. A first query walks every phone row, normalises each number to
 * E.164 using the current user's country, and merges rows that share a number. It groups numbers
 * under the entry they came from and records every lookup key it keeps. A second query fetches
 * structured names for those keys and may replace the names taken from the display name. Missing
 * READ_CONTACTS permission, a missing user or country, or any failure all lead to an empty map.
 */
package app.contacts;

import android.Manifest;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;

import app.permission.RuntimePermissions;

import app.chat.message.User;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.AppLog;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class ContactLoader {

	/**
	 * Column order matters: the loader reads these by index, 0 = lookup key, 1 = number, 2 = type,
	 * 3 = label, 4 = display name, 5 = account type.
	 */
	private static final String[] PHONE_PROJECTION = new String[]{
			ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.LABEL,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.RawContacts.ACCOUNT_TYPE,
	};

	/**
	 * Read by index in the name pass: 0 = lookup key, 1 = given, 2 = family, 3 = middle name.
	 */
	private static final String[] NAME_PROJECTION = new String[]{
			ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
			ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
			ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
			ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME
	};

	public static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

	public static boolean lacksContactsPermission() {
		return !RuntimePermissions.hasPermissions(AppShell.context, Manifest.permission.READ_CONTACTS);
	}

	/**
	 * Resolves a lookup key to a lookup URI carrying the current contact id. It returns null
	 * without permission, when no row matches, or when reading the cursor throws. The cursor is
	 * closed in every case.
	 */
	public static Uri findLookupUri(String lookup) {
		if (lacksContactsPermission()) {
			return null;
		}
		Cursor c = AppShell.contentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup), new String[]{ContactsContract.Contacts._ID}, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return ContactsContract.Contacts.getLookupUri(c.getLong(0), lookup);
				}
			} catch (Exception e) {
				AppLog.logException(e);
			} finally {
				try {
					c.close();
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}
		}
		return null;
	}

	// true when the text is empty or holds more than three digits
	private static boolean isShortNumber(String numero) {
		if (TextUtils.isEmpty(numero)) {
			return true;
		}
		int numbers = 0;
		for (int i = 0; i < numero.length(); i++) {
			char c = numero.charAt(i);
			if ((c >= '0') && (c <= '9')) numbers++;
		}
		return numbers > 3;
	}

	/**
	 * Parses the number with countryIso as the default region and returns its E.164 form.
	 */
	private static String formatE164(String phone_num, String countryIso) {
		// A leading "00" international prefix has its first two characters replaced by "+", so
		// "0049301234" is parsed as "+49301234".
		if (phone_num != null && phone_num.trim().startsWith("00")) {
			phone_num = "+" + phone_num.substring(2);
		}
		phone_num = stripNonDigits(phone_num, true);
		try {
			PhoneNumberUtil phoneUtil = ContactLoader.phoneUtil;
			return phoneUtil.format(phoneUtil.parse(phone_num, countryIso), PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			AppLog.logDetail("ContactHelper", e.getMessage());
			// When parsing fails, the stripped number is still accepted if it already starts with
			// "+". Otherwise null tells the caller to skip it.
			return phone_num != null && phone_num.charAt(0) == '+' ? phone_num : null;
		}
	}

	/**
	 * Returns a map from lookup key to Contact and never returns null. Without permission, without
	 * a current user, or when that user has no countryIso, it returns an empty map before querying
	 * anything.
	 */
	static HashMap<String, Contact> loadPhoneContacts() {
		if (lacksContactsPermission()) {
			AppLog.logMessage("Not permission");
			return new HashMap<>();
		}
		final User u = DataManager.getInstance().getCurrentUser();
		if (u == null || u.countryIso == null) {
			return new HashMap<>();
		}
		Cursor phones = null;
		// Gives each new contact a 1-based index in the order its first phone row is seen.
		int ctr = 1;
		HashMap<String, Contact> contactsMap = null;
		try {
			phones = AppShell.contentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, null, null, null);
			// Maps each number (without its leading "+") to the contact that first claimed it, so
			// a number is attached to only one contact.
			HashMap<String, Contact> hashMapContact = new HashMap<>();
			boolean nonSim;
			StringBuilder sb = new StringBuilder();
			ArrayList<String> lookupsList = new ArrayList<>();
			if (phones != null) {
				final int count = phones.getCount();
				if (count > 0) {
					contactsMap = new HashMap<>(count);
					while (phones.moveToNext()) {
						String number = phones.getString(1);
						String accType = phones.getString(5);
						if (accType == null) {
							accType = "";
						}
						// Account types that contain ".sim" count as SIM entries.
						nonSim = !accType.contains(".sim");
						if (TextUtils.isEmpty(number)) {
							continue;
						}
						number = stripNonDigits(number, true);
						if (TextUtils.isEmpty(number)) {
							continue;
						}
						String e164 = formatE164(number, u.countryIso);
						if (TextUtils.isEmpty(e164)) {
							AppLog.logMessage("Skipped " + number);
							continue;
						}
						// Dropping one leading "+" makes "+4930123" and "4930123" the same key for
						// de-duplication.
						String num = number.startsWith("+") ? number.substring(1) : number;
						String lookupKey = phones.getString(0);
						sb.setLength(0);
						// The key is quoted and escaped as an SQL string literal, so it can be
						// joined into the IN(...) clause of the name query.
						DatabaseUtils.appendEscapedSQLString(sb, lookupKey);
						String sLookupKey = sb.toString();
						Contact existingC = hashMapContact.get(num);
						Contact contact;
						if (existingC == null) {
							if (!lookupsList.contains(sLookupKey)) {
								lookupsList.add(sLookupKey);
							}
						} else {
							// If the number was first claimed by a SIM entry and now appears under
							// a different account type, the existing contact is moved to this
							// row's lookup key. The change is applied in contactsMap, in the key
							// list for the name query, and in the contact's own fields.
							if (!existingC.nonSim && !accType.equals(existingC.accountType)) {
								sb.setLength(0);
								DatabaseUtils.appendEscapedSQLString(sb, existingC.lookupKey);
								lookupsList.remove(sb.toString());
								lookupsList.add(sLookupKey);
								contactsMap.remove(existingC.lookupKey);
								contactsMap.put(lookupKey, existingC);
								existingC.lookupKey = lookupKey;
								existingC.nonSim = nonSim;
								existingC.accountType = accType;
							}
							// A repeated number is never added a second time, whether or not the
							// contact was moved.
							continue;
						}
						final int typeId = phones.getInt(2);
						contact = contactsMap.get(lookupKey);
						if (contact == null) {
							contact = new Contact();
							String name = phones.getString(4);
							if (name == null) name = "";
							else name = name.trim();
							// A display name that is empty or has more than three digits (a number
							// shown as a name) is kept whole as firstName. Otherwise it is split
							// at the last space, so "Mary Ann Smith" becomes "Mary Ann" / "Smith".
							if (isShortNumber(name)) {
								contact.firstName = name;
								contact.lastName = "";
							} else {
								int i = name.lastIndexOf((int) ' ');
								if (i != -1) {
									contact.firstName = name.substring(0, i).trim();
									contact.lastName = name.substring(i + 1).trim();
								} else {
									contact.firstName = name;
									contact.lastName = "";
								}
							}
							contact.accountType = accType;
							contact.nonSim = nonSim;
							contact.lookupKey = lookupKey;
							contact.index = ctr;
							contactsMap.put(lookupKey, contact);
							ctr++;
						}
						// lookupKeys, phones, normalizedNumbers and phoneLabels each get one entry
						// per accepted row, so the same index refers to the same number in all
						// four.
						contact.lookupKeys.add(num);
						contact.phones.add(number);
						contact.normalizedNumbers.add(e164);
						// Custom types use the row's own label, or the mobile label when that is
						// null. Unlisted types get the "others" label.
						if (typeId == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
							String lab = phones.getString(3);
							contact.phoneLabels.add(lab != null ? lab : AppShell.getStringRes(R.string.mobile_phone));
						} else if (typeId == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
							contact.phoneLabels.add(AppShell.getStringRes(R.string.phone_home));
						} else if (typeId == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) {
							contact.phoneLabels.add(AppShell.getStringRes(R.string.phone_main));
						} else if (typeId == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
							contact.phoneLabels.add(AppShell.getStringRes(R.string.phone_work));
						} else if (typeId == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
							contact.phoneLabels.add(AppShell.getStringRes(R.string.mobile_phone));
						} else {
							contact.phoneLabels.add(AppShell.getStringRes(R.string.phone_others));
						}
						hashMapContact.put(num, contact);
					}
				}
			}
			try {
				phones.close();
			} catch (Exception e) {
			}
			phones = null;
			String lookupsString = TextUtils.join(",", lookupsList);
			// The second pass reads only structured-name data rows whose lookup key was collected
			// above.
			phones = AppShell.contentResolver().query(ContactsContract.Data.CONTENT_URI, NAME_PROJECTION, "lookup IN(" + lookupsString + ") AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", null, null);
			if (phones != null) {
				while (phones.moveToNext()) {
					String lookup = phones.getString(0);
					String firstName = phones.getString(1);
					String lastName = phones.getString(2);
					String middleName = phones.getString(3);
					Contact contactEntry = contactsMap.get(lookup);
					// Only the first name row per contact is applied. Later rows for the same
					// contact are ignored once nameLoaded is set.
					if (contactEntry != null && !contactEntry.nameLoaded) {
						// Non-SIM entries always take the provider name. SIM entries take it only
						// when the given or family name is non-empty, has at most three digits,
						// and one of it and the stored name contains the other.
						if (contactEntry.nonSim
								|| (
								(!isShortNumber(firstName) && (contactEntry.firstName.contains(firstName) || firstName.contains(contactEntry.firstName)))
										||
										(!isShortNumber(lastName) && (lastName.contains(contactEntry.lastName) || contactEntry.lastName.contains(lastName))))
								) {
							if (firstName != null) {
								contactEntry.firstName = firstName;
							} else {
								contactEntry.firstName = "";
							}
							if (!TextUtils.isEmpty(middleName)) {
								if (!TextUtils.isEmpty(contactEntry.firstName)) {
									contactEntry.firstName += " " + middleName;
								} else {
									contactEntry.firstName = middleName;
								}
							}
							if (lastName != null) {
								contactEntry.lastName = lastName;
							} else {
								contactEntry.lastName = "";
							}
						}
						contactEntry.nameLoaded = true;
					}
				}
				try {
					phones.close();
				} catch (Exception e) {
					AppLog.logException(e);
				}
				phones = null;
			}
		} catch (Throwable e) {
			AppLog.logException(e);
			if (contactsMap != null) {
				contactsMap.clear();
			}
		} finally {
			if (phones != null) {
				try {
					phones.close();
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}
		}
		if (contactsMap == null) {
			contactsMap = new HashMap<>();
		}
		return contactsMap;
	}

	/**
	 * Keeps only the characters 0–9, plus "+" when keepPlus is set, anywhere in the string. For
	 * example, "+1 (555) 010-2000" becomes "+15550102000". Null input returns null.
	 */
	private static String stripNonDigits(String s, boolean keepPlus) {
		if (s == null) {
			return null;
		}
		StringBuilder s1 = new StringBuilder(s);
		String allW = "0123456789";
		if (keepPlus) {
			allW += "+";
		}
		// Scanning from the end means deleting a character never shifts an index that is still to
		// be visited.
		for (int i = s1.length() - 1; i >= 0; i--) {
			String litt = s1.substring(i, i + 1);
			if (!allW.contains(litt)) {
				s1.deleteCharAt(i);
			}
		}
		return s1.toString();
	}
}
