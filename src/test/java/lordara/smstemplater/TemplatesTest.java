/*
 * Robolectric tests of the start screen and the screens it leads to. The tests store rows with
 * Phone.storeTemplate or through the editor and start StartActivity. They drive the editor, the
 * send screen, the options menu, the export and the import and share entry point DBIntent. Then
 * they check the list rows, the sent SMS, the preferences and the dialogs. start and lv are shared
 * by the helpers and must be set through startApp before row, menu or longClick are used.
 */
package lordara.smstemplater;

import static lordara.smstemplater.Phone.press;
import static lordara.smstemplater.Phone.text;
import static lordara.smstemplater.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	/**
	 * A folder away from the app's files directory, removed after each test; the import test puts
	 * the copied export there.
	 */
	@Rule
	public TemporaryFolder outside = new TemporaryFolder();

	Context c = RuntimeEnvironment.getApplication();
	StartActivity start;
	ListView lv;

	void startApp(StartActivity a) {
		start = a;
		lv = a.findViewById(R.id.lvMain);
	}

	void storeTwoAndStart() {
		Phone.storeTemplate(c, "Where", "Call me", "+37369123456", null);
		Phone.storeTemplate(c, "Lock", "", "", null);
		startApp(Robolectric.buildActivity(StartActivity.class).setup().get());
	}

	String row(int position, int id) {
		// A null convertView builds a fresh row for the position, whether or not it is on screen.
		View v = lv.getAdapter().getView(position, null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	void menu(int id) {
		// An in-memory menu that the activity fills; the item is then handed to the activity's
		// handler directly, with no action bar involved.
		RoboMenu m = new RoboMenu(start);
		start.onCreateOptionsMenu(m);
		start.onOptionsItemSelected(m.findItem(id));
	}

	NewTActivity longClick(int position) {
		// Calls the listener directly, with no row view and the position as the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		return Phone.open(start, NewTActivity.class);
	}

	@Test
	public void startScreenListsStoredTemplates() {
		storeTwoAndStart();
		assertEquals(2, lv.getCount());
		// The title carries a number and a ')' before the name: "1) Where".
		assertEquals("1) Where", row(0, R.id.title));
		assertEquals("Call me", row(0, R.id.body));
		assertEquals("+37369123456", row(0, R.id.number));
		// An empty body shows as "---" and an empty number as "No number".
		assertEquals("---", row(1, R.id.body));
		assertEquals("No number", row(1, R.id.number));
		// The ad area holds the AdView stub as its first child.
		assertTrue(((ViewGroup) start.findViewById(R.id.adLay)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void newTemplateIsSavedAndListed() {
		storeTwoAndStart();
		press(start, R.string.newTemplate);
		NewTActivity editor = Phone.open(start, NewTActivity.class);
		type(editor, R.id.edName, "Late");
		type(editor, R.id.edBody, "I am late");
		type(editor, R.id.edNumber, "555");
		press(editor, R.string.savebut);
		Phone.back(start, editor);
		// The saved template appears third, with the number 3 in its title.
		assertEquals(3, lv.getCount());
		assertEquals("3) Late", row(2, R.id.title));
		assertEquals("555", row(2, R.id.number));
	}

	@Test
	public void editUpdatesTheRow() {
		storeTwoAndStart();
		NewTActivity editor = longClick(1);
		assertEquals("Lock", text(editor, R.id.edName));
		type(editor, R.id.edBody, "lock now");
		press(editor, R.string.savebut);
		Phone.back(start, editor);
		assertEquals(2, lv.getCount());
		assertEquals("2) Lock", row(1, R.id.title));
		assertEquals("lock now", row(1, R.id.body));
		// Row 0 is unchanged, so the edit reached only the long-clicked row.
		assertEquals("Call me", row(0, R.id.body));
	}

	@Test
	public void deleteRemovesTheRow() {
		storeTwoAndStart();
		NewTActivity editor = longClick(0);
		press(editor, R.string.delbut);
		Phone.back(start, editor);
		assertEquals(1, lv.getCount());
		// "Lock" keeps the number 2 after the first row is gone, so the number is not the list
		// position plus one.
		assertEquals("2) Lock", row(0, R.id.title));
	}

	@Test
	public void sendSendsTheEditedTextAndConfirms() {
		storeTwoAndStart();
		lv.performItemClick(null, 0, 0);
		SendActivity send = Phone.open(start, SendActivity.class);
		assertEquals("Where\n+37369123456", text(send, R.id.dataView));
		// Registered before the press, so that SmsManager can split the text.
		Phone.smsService();
		// Each piece is 41 characters, so the text has 205. That is over the 160 of one SMS, so it
		// goes as two parts, checked below.
		String longText = "Call me back when you can, I am at home. ".repeat(5);
		type(send, R.id.sendData, longText);
		press(send, R.string.sendbut);
		TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+37369123456", sms.getDestinationAddress());
		assertEquals(2, sms.getParts().size());
		// Joining the parts gives back the typed text, so the split lost nothing.
		assertEquals(longText, String.join("", sms.getParts()));
		// The number sent to is kept in the preferences file "SMS" under "number".
		assertEquals("+37369123456", c.getSharedPreferences("SMS", 0).getString("number", null));
		Phone.back(start, send);
		// The dialog title is compared exactly as the app writes it.
		assertEquals("\"Where\" sended.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void templateWithoutNumberIsNotSent() {
		storeTwoAndStart();
		lv.performItemClick(null, 1, 1);
		SendActivity send = Phone.open(start, SendActivity.class);
		press(send, R.string.sendbut);
		// A template without a number ends the send screen cancelled, and no message is recorded.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(send).getResultCode());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void longPressOpensOnlyTheEditor() {
		storeTwoAndStart();
		// Lets the ListView lay out its children; before that, getChildAt(1) has no row to give.
		shadowOf(Looper.getMainLooper()).idle();
		View row = lv.getChildAt(1);
		int x = row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holds the finger for twice the long-press timeout, so the long press fires before
		// ACTION_UP.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lock", text(Phone.open(start, NewTActivity.class), R.id.edName));
		// Drops the editor's start request. A second request, for example from the tap also
		// opening SendActivity, would remain and fail the next check.
		shadowOf(start).getNextStartedActivity();
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheAboutDialog() {
		storeTwoAndStart();
		menu(R.id.action_get);
		assertEquals(c.getText(R.string.abouttext), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void exportWritesOneLineATemplateAndShares() throws Exception {
		storeTwoAndStart();
		menu(R.id.action_send);
		File exchange = new File(c.getFilesDir(), "Exchange.xml");
		// Two stored templates give two lines; the second must be an SQL statement for the
		// Templates table.
		List<String> lines = Files.readAllLines(exchange.toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(1).startsWith("INSERT OR REPLACE INTO Templates"));
		Intent chooser = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent, which carries the export as a content Uri in
		// EXTRA_STREAM.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// Reading through the content resolver gives the same lines as the file, so the provider
		// behind the Uri serves the export itself.
		assertEquals(lines, new BufferedReader(new InputStreamReader(c.getContentResolver().openInputStream(stream))).lines().collect(Collectors.toList()));
	}

	@Test
	public void presetTemplatesAreAddedAndListed() {
		storeTwoAndStart();
		menu(R.id.presets);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the preset list adds three templates, so the count goes from 2 to 5.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, lv.getCount());
		assertEquals("3) Cerberus alarm", row(2, R.id.title));
		assertEquals("No number", row(4, R.id.number));
	}

	@Test
	public void importAddsTheExportedTemplatesAndDeletesTheFile() throws Exception {
		// Two identical rows with quotes in the body. Importing them adds both again, so 2 becomes
		// 4, and the quotes come back intact.
		Phone.storeTemplate(c, "Quote", "Say \"hi\"", "555", "7");
		Phone.storeTemplate(c, "Quote", "Say \"hi\"", "555", "7");
		startApp(Robolectric.buildActivity(StartActivity.class).setup().get());
		menu(R.id.action_send);
		File file = outside.newFile("Exchange.xml");
		Files.copy(new File(c.getFilesDir(), "Exchange.xml").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Building the activity on a file Uri runs the import; the list of the StartActivity
		// started above then shows the added rows.
		Robolectric.buildActivity(DBIntent.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/xml")).setup();
		assertEquals(4, lv.getCount());
		assertEquals("4) Quote", row(3, R.id.title));
		assertEquals("Say \"hi\"", row(3, R.id.body));
		assertEquals("555", row(3, R.id.number));
		// The imported file is removed from the folder it was opened from.
		assertFalse(file.exists());
	}

	@Test
	public void sharedTextBecomesANewTemplate() {
		// A shared text arrives without any stored templates; DBIntent is expected to start
		// StartActivity, which then starts the editor filled with the text.
		DBIntent share = Robolectric.buildActivity(DBIntent.class,
				new Intent(Intent.ACTION_SEND).setType("text/xml").putExtra(Intent.EXTRA_TEXT, "Meet at five")).setup().get();
		startApp(Phone.open(share, StartActivity.class));
		NewTActivity editor = Phone.open(start, NewTActivity.class);
		assertEquals("Shared text", text(editor, R.id.edName));
		assertEquals("Meet at five", text(editor, R.id.edBody));
		press(editor, R.string.savebut);
		Phone.back(start, editor);
		// One row, since nothing was stored before the share.
		assertEquals(1, lv.getCount());
		assertEquals("1) Shared text", row(0, R.id.title));
	}
}
