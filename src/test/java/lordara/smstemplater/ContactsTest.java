package lordara.smstemplater;

import static lordara.smstemplater.Phone.press;
import static lordara.smstemplater.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import contacts.ContactsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

	Context c = RuntimeEnvironment.getApplication();
	ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

	/** New template, Pick a contact, and the picker answers with the given contact. */
	NewTActivity pick(Uri contact) {
		press(start, R.string.newTemplate);
		NewTActivity editor = Phone.open(start, NewTActivity.class);
		Phone.pickContact(editor, contact);
		return editor;
	}

	String stored(String column) {
		// DBHelper is an inner class, so it needs a StartActivity instance; this one is never
		// started.
		SQLiteDatabase db = new StartActivity().new DBHelper(c).getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT " + column + " FROM Templates", null);
		// With no ORDER BY, the test takes the last row returned as the template saved last.
		cur.moveToLast();
		String value = cur.getString(0);
		db.close();
		return value;
	}

	@Test
	public void contactWithOneNumberFillsTheNumberAndKeepsItsIdAndPhoto() {
		// Ann takes id 1 so that Bob gets id 2; the stored contact_id "2" then shows that the id
		// came from the picked contact and not from the first one.
		contacts.addContact("Ann", -1, null, "+111");
		Uri bob = contacts.addContact("Bob", -1, Phone.photo(c), "+37369123456");
		NewTActivity editor = pick(bob);
		assertEquals("+37369123456", text(editor, R.id.edNumber));
		press(editor, R.string.savebut);
		Phone.back(start, editor);
		assertEquals("2", stored("contact_id"));
		assertEquals("+37369123456", stored("number"));
		ListView lv = start.findViewById(R.id.lvMain);
		assertEquals(Phone.GREEN, Phone.pixel(lv.getAdapter().getView(0, null, lv).findViewById(R.id.contIm)));
		lv.performItemClick(null, 0, 0);
		assertEquals(Phone.GREEN, Phone.pixel(Phone.open(start, SendActivity.class).findViewById(R.id.imagesend)));
		// Every cursor the app asked for during the test must have been closed again.
		for (Cursor cur : contacts.cursors) {
			assertTrue(cur.isClosed());
		}
	}

	@Test
	public void contactWithSeveralNumbersAsksWhichOne() {
		// Carl has two numbers, the first marked super primary, and the dialog still appears; item
		// 1 is "+333".
		Uri carl = contacts.addContact("Carl", 0, null, "+222", "+333");
		NewTActivity editor = pick(carl);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("+333", text(editor, R.id.edNumber));
		// Dan becomes contact 2 with no primary number. Picking again replaces Carl, so the saved
		// row holds Dan's "+555" and Dan's id "2".
		Phone.pickContact(editor, contacts.addContact("Dan", -1, null, "+444", "+555"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("+555", shadowOf(dialog).getItems()[1]);
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		press(editor, R.string.savebut);
		Phone.back(start, editor);
		assertEquals("+555", stored("number"));
		assertEquals("2", stored("contact_id"));
	}
}
