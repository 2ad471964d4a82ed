/*
 * Serves one file, Exchange.xml in the app's files directory, to other apps for reading. openFile
 * and query never look at the Uri they get, so every Uri of this provider reaches that file, and
 * query reports the file's name and current size. Insert, delete and update change nothing and
 * give null or zero rows.
 */
package lordara.smstemplater;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the exported Exchange.xml, a private file of the app, to the app that the user shares it
 * with: the share intent grants that app the right to read EXCHANGE, and only that file is served.
 */
public class ExchangeProvider extends ContentProvider {

	/**
	 * Handed out in the share intent; its path is never read, because the methods below ignore the
	 * Uri.
	 */
	static final Uri EXCHANGE = Uri.parse("content://lordara.smstemplater.exchange/Exchange.xml");

	private File file() {
		return new File(getContext().getFilesDir(), "Exchange.xml");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored, so a request to write still gets a read-only descriptor; before any
		// export, open throws FileNotFoundException.
		return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The name and size that a receiving app asks for before it reads the file. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		// File.length gives 0 for a missing file, so the row is present even before an export.
		c.addRow(new Object[] { "Exchange.xml", file().length() });
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "text/xml";
	}

	@Override
	public boolean onCreate() {
		return true;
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
