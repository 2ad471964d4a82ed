/*
 * Keeps the widget entries as one serialized ArrayList in the private file SmsData. The list sits
 * in the static field data, which every SmsData shares, so load replaces what all callers see and
 * save writes the whole list back.
 */
package lordara.smstemplater;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The stored entries of the home-screen widgets, one SmsWidgetData a widget, kept in a private
 * file of the app through Java serialization.
 */
public class SmsData {

	static final String FILE_NAME = "SmsData";
	static ArrayList<SmsWidgetData> data = new ArrayList<SmsWidgetData>();
	Context context;

	public SmsData(Context context) {
		this.context = context;
	}

	/** Reads the entries; no file yet means an empty list. */
	@SuppressWarnings("unchecked")
	public void load() {
		// Reset first, so that a missing or unreadable file leaves an empty list rather than the
		// entries of an earlier load.
		data = new ArrayList<SmsWidgetData>();
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME));
			data = (ArrayList<SmsWidgetData>) in.readObject();
			in.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void save() {
		try {
			// MODE_PRIVATE replaces the previous file instead of appending to it.
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
			out.writeObject(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
