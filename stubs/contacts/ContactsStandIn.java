package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. A run registers it with
 * Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY) and puts
 * contacts into it with addContact. It answers what the app asks: a contact's Uri (_id,
 * display_name), Phone.CONTENT_URI with "contact_id = N" (is_super_primary, number),
 * Data.CONTENT_URI with contact_id=? and a quoted mimetype, and a contact's photo file.
 */
public class ContactsStandIn extends ContentProvider {

	private final List<String> names = new ArrayList<String>();
	private final List<byte[]> photos = new ArrayList<byte[]>();
	/** Data rows: contact_id, mimetype, data1, is_super_primary. */
	private final List<Object[]> data = new ArrayList<Object[]>();
	/** The cursors that query handed out, for a run to see that the app closed them. */
	public final List<Cursor> cursors = new ArrayList<Cursor>();

	/**
	 * Adds a contact with its numbers, the one at index primary marked super primary (-1: none),
	 * and a photo (null: none); returns the contact's Uri, as the contact picker does.
	 */
	public Uri addContact(String name, int primary, byte[] photo, String... numbers) {
		names.add(name);
		photos.add(photo);
		long id = names.size();
		for (int i = 0; i < numbers.length; i++) {
			data.add(new Object[] { id, Phone.CONTENT_ITEM_TYPE, numbers[i], i == primary ? 1 : 0 });
		}
		if (photo != null) {
			data.add(new Object[] { id, Photo.CONTENT_ITEM_TYPE, null, 0 });
		}
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
	}

	private int index(String id) {
		try {
			int i = Integer.parseInt(id.trim()) - 1;
			return i < names.size() ? i : -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 2 && path.get(0).equals("contacts")) {
			MatrixCursor c = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME });
			int i = index(path.get(1));
			if (i >= 0) {
				c.addRow(new Object[] { i + 1, names.get(i) });
			}
			cursors.add(c);
			return c;
		}
		// The real provider honours the projection, the sort order and any SQL selection. This
		// stub ignores the first two and only pulls a quoted mimetype, plus the id after '=' or in
		// the first argument, out of the selection text.
		String mimetype = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE
				: selection.replaceAll(".*'(.*)'.*", "$1");
		String id = selection.contains("?") ? selectionArgs[0] : selection.replaceAll(".*=", "");
		MatrixCursor c = new MatrixCursor(new String[] { Data.CONTACT_ID, Data.MIMETYPE, Phone.NUMBER, Phone.IS_SUPER_PRIMARY });
		int i = id == null ? -1 : index(id);
		for (Object[] row : data) {
			if (row[0].equals((long) i + 1) && row[1].equals(mimetype)) {
				c.addRow(row);
			}
		}
		cursors.add(c);
		return c;
	}

	/** Opens content://com.android.contacts/contacts/N/photo. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> path = uri.getPathSegments();
		int i = path.size() == 3 ? index(path.get(1)) : -1;
		if (i < 0 || photos.get(i) == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File f = new File(getContext().getCacheDir(), "contact-photo-" + (i + 1));
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(photos.get(i));
			out.close();
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Only the photo path gets a type here; the real provider gives a type for every contacts
		// Uri.
		return uri.getPathSegments().size() == 3 ? "image/*" : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
