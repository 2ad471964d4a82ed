/*
 * Static helpers that let the tests and runs drive the app as a user and the phone would. They
 * cover storing templates in the app's database, following the activity a screen started and
 * handing its result back, pressing buttons by their text, reading and setting fields, and
 * standing in for the SMS service. They also build incoming SMS PDUs. The usual order is press,
 * open, act on the new screen, then back.
 */
package lordara.smstemplater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** What the phone does for the runs and tests: stored data, starting activities, the radio. */
class Phone {

	/** Stores a template in the Templates table that StartActivity's DBHelper creates. */
	static void storeTemplate(Context c, String name, String body, String number, String contactId) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("body", body);
		cv.put("number", number);
		cv.put("contact_id", contactId);
		// DBHelper is an inner class of StartActivity, so an unstarted StartActivity instance is
		// needed to build it.
		SQLiteDatabase db = new StartActivity().new DBHelper(c).getWritableDatabase();
		db.insert("Templates", null, cv);
		db.close();
	}

	/** Starts the activity that from asked for last, with the intent that it gave. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		// Peeking leaves the intent in Robolectric's queue of started activities.
		Intent i = shadowOf(from).peekNextStartedActivity();
		// Fails at once when the screen started some other activity than the one the test expects.
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Hands the result of the finished activity back to the one that started it. */
	static void back(Activity from, Activity finished) {
		// This takes the start request off the for-result queue. receiveResult looks up its
		// request code and delivers the finished activity's code and intent to onActivityResult.
		IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(r.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// Runs whatever the result handling posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour of ic_launcher, the contacts' photo in the tests; user_account_icon is grey. */
	static final int GREEN = 0xFF2E7D32;

	static byte[] photo(Context c) {
		try {
			return c.getResources().openRawResource(R.drawable.ic_launcher).readAllBytes();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The colour in the middle of the image that the view shows. */
	static int pixel(ImageView view) {
		// The cast holds only when the view shows a BitmapDrawable; any other drawable fails with
		// ClassCastException.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(24, 24);
	}

	/** Presses Pick a contact; the picker answers with the given contact. */
	static void pickContact(Activity screen, Uri contact) {
		press(screen, R.string.ntPhone);
		// Taking the request off the queue also checks that the press started a pick; RESULT_OK
		// with the contact Uri as data is what a contact picker returns.
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
	}

	/** Presses the button that shows the given text, as a user does. */
	static void press(Activity a, int textId) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches by case-insensitive containment, and the first view found is
		// clicked; get(0) throws when no view shows the text.
		a.getWindow().getDecorView().findViewsWithText(found, a.getText(textId), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * setText alone, with no key events, just as text watchers would see a paste.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The phone's SMS service, which Robolectric lacks; it answers each call with a default, so that
	 * SmsManager.divideMessage runs as on a phone. Robolectric records what is sent.
	 */
	static void smsService() {
		// Registers the service under the name "isms".
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return ServiceManager.getService("isms");
			}
		});
	}

	/** A GSM SMS-DELIVER PDU from number (digits after an optional '+') with the text in UCS-2. */
	static byte[] pdu(String number, String text) {
		// Example: "+37369123456" gives the digits 37369123456, 11 of them.
		String digits = number.replace("+", "");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A service-centre address of length 0, so the PDU starts with no service centre.
		o.write(0);
		o.write(4);
		// The address length counts digits, not bytes: 11 for the example.
		o.write(digits.length());
		// Type of address for an international number, matching the '+' dropped above.
		o.write(0x91);
		// Digits go two to a byte with each pair swapped; an odd count gets an F pad. Example:
		// 37369123456F is written as the bytes 73 63 19 32 54 F6.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			o.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		// Protocol identifier 0, then data coding 8, which is UCS-2 and matches the UTF-16BE text
		// below.
		o.write(0);
		o.write(8);
		// A fixed seven-byte service-centre time stamp, the same for every PDU.
		o.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00 });
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 the length counts bytes, not characters: "Hi" gives 4.
		o.write(ud.length);
		o.writeBytes(ud);
		return o.toByteArray();
	}
}
