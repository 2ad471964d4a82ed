/*
 * Robolectric tests of the home-screen widget SendWidget and its setup screen NewWidget.
 * ShadowAppWidgetManager creates a widget, which starts the setup screen; the test picks a contact
 * there and presses OK, and the entries are then read back through SmsData. Incoming messages are
 * built with Phone.pdu and sent as an ordered SMS_RECEIVED broadcast. The tests check what each
 * widget's view shows, what was stored and whether a sound was started.
 */
package lordara.smstemplater;

import static lordara.smstemplater.Phone.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import contacts.ContactsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	Application app = RuntimeEnvironment.getApplication();
	ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	AppWidgetManager manager = AppWidgetManager.getInstance(app);
	ShadowAppWidgetManager home = shadowOf(manager);
	/**
	 * These fields run again for each test, so Ann is always contact 1, with her number super
	 * primary and a photo, and Bob is contact 2.
	 */
	Uri ann = contacts.addContact("Ann", 0, Phone.photo(app), "+373 69 123456");
	Uri bob = contacts.addContact("Bob", -1, null, "+111");

	/** Adds a widget to the home screen; its setup screen picks the contact and presses OK. */
	int newWidget(Uri contact) {
		// Creating the widget starts its setup activity, whose intent carries the new widget's id
		// under "wnum".
		int id = home.createWidget(SendWidget.class, R.layout.widlay);
		Intent setup = shadowOf(app).getNextStartedActivity();
		assertEquals(id, setup.getIntExtra("wnum", 0));
		NewWidget screen = Robolectric.buildActivity(NewWidget.class, setup).setup().get();
		Phone.pickContact(screen, contact);
		press(screen, R.string.okbut);
		return id;
	}

	String shown(int widget, int view) {
		return ((TextView) home.getViewFor(widget).findViewById(view)).getText().toString();
	}

	/** The radio delivers an SMS, in one PDU a part; the phone has a notification sound. */
	void sms(String from, String... parts) {
		// The default notification Uri gets media info, 100 ms long and ready at once; without it
		// ShadowMediaPlayer rejects that data source. The ring volume is set to 5.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = Phone.pdu(from, parts[i]);
		}
		// One PDU for each part, in the "pdus" extra, as the radio delivers a long message.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus), null);
		// Runs the receiver and the widget updates it posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newWidgetStoresTheEntryAndShowsNumberAndPhoto() {
		int id = newWidget(ann);
		new SmsData(app).load();
		assertEquals(1, SmsData.data.size());
		assertEquals(id, SmsData.data.get(0).id);
		// The number is stored as the contacts list gives it, spaces included.
		assertEquals("+373 69 123456", SmsData.data.get(0).number);
		// cid is Ann's contact id, 1.
		assertEquals("1", SmsData.data.get(0).cid);
		assertEquals("+373 69 123456", shown(id, R.id.numtext));
		// The time field shows this placeholder until a message arrives.
		assertEquals(" --:--:-- ", shown(id, R.id.tmtext));
		assertEquals(Phone.GREEN, Phone.pixel(home.getViewFor(id).findViewById(R.id.contIm)));
	}

	@Test
	public void setupStoresTheNumberInTheFieldWhenNoneIsChosen() {
		// Carl becomes contact 3. OK on the dialog without choosing an item puts the first number,
		// "+222", in the field. The number typed afterwards is what gets stored.
		Uri carl = contacts.addContact("Carl", 0, null, "+222", "+333");
		home.createWidget(SendWidget.class, R.layout.widlay);
		NewWidget screen = Robolectric.buildActivity(NewWidget.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Phone.pickContact(screen, carl);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("+222", Phone.text(screen, R.id.edNumber));
		Phone.type(screen, R.id.edNumber, "+444");
		press(screen, R.string.okbut);
		new SmsData(app).load();
		assertEquals("+444", SmsData.data.get(0).number);
	}

	@Test
	public void smsFromAWatchedNumberShowsOnItsWidgetsWithASound() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every player created, so the test can see that the sound was
		// started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		int first = newWidget(ann);
		int second = newWidget(ann);
		int other = newWidget(bob);
		// The sender "+37369123456" reaches widgets stored as "+373 69 123456", so the number
		// match ignores the spaces.
		sms("+37369123456", "Where are\nyou?", " Call me");
		// Both of Ann's widgets show the joined parts, with the line break shown as a space.
		assertEquals("Where are you? Call me", shown(first, R.id.widgettext));
		assertEquals("Where are you? Call me", shown(second, R.id.widgettext));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		new SmsData(app).load();
		// The stored text keeps the line break that the widget does not show.
		assertEquals("Where are\nyou? Call me", SmsData.data.get(0).text);
		assertTrue(!shown(first, R.id.tmtext).equals(" --:--:-- "));
		// Bob's widget, watching another number, is untouched.
		assertEquals("", shown(other, R.id.widgettext));
		sms("+222", "Spam");
		// A sender that no widget watches changes nothing.
		assertEquals("Where are you? Call me", shown(first, R.id.widgettext));
	}

	@Test
	public void updateRedrawsASetUpWidgetAndAClickOpensTheApp() {
		int id = newWidget(bob);
		int other = newWidget(ann);
		sms("+111", "Hi");
		sms("+37369123456", "Where?");
		// Makes every update build a new view rather than reapply changes to the old one, so the
		// checks below see only what onUpdate itself sets.
		home.setAlwaysRecreateViewsDuringUpdate(true);
		shadowOf(app).clearNextStartedActivities();
		new SendWidget().onUpdate(app, manager, new int[] { id, other });
		// onUpdate on widgets that are already set up does not start the setup screen again.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Hi", shown(id, R.id.widgettext));
		assertEquals("+111", shown(id, R.id.numtext));
		assertEquals("Where?", shown(other, R.id.widgettext));
		home.getViewFor(id).performClick();
		assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletedWidgetIsDroppedAndNoLongerUpdated() {
		int id = newWidget(bob);
		// The deletion goes through onReceive, as the home screen sends it, and must remove the
		// entry from the stored list.
		new SendWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		new SmsData(app).load();
		assertEquals(0, SmsData.data.size());
		sms("+111", "Hi");
		// A message from the deleted widget's number no longer reaches its view.
		assertEquals("", shown(id, R.id.widgettext));
	}
}
