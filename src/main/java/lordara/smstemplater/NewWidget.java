/*
 * Configures one home-screen widget, identified by the "wnum" extra, with a contact and phone
 * number. Contact picking works as in the template editor: onActivityResult reads the contact,
 * shows its photo, lists its numbers and opens a single-choice dialog when there are several.
 * ButOk appends an SmsWidgetData record to SmsData.data and calls save on the SmsData loaded in
 * onCreate. It then builds the widget's RemoteViews with the number, a photo or default icon and a
 * click that opens StartActivity, and pushes them to the widget. Back presses are ignored, so OK
 * is the only way out.
 */
package lordara.smstemplater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

public class NewWidget extends Activity {

	Context thisContext = this;
	final int DIALOG_ITEMS = 1;

	/**
	 * Means no contact; ButOk shows the default icon while it is "0".
	 */
	String cid = "0";
	String name = "";
	String phone = "";
	/**
	 * The widget id, used as the record id, the PendingIntent request code and the target of
	 * updateAppWidget.
	 */
	int wnum = 0;
	List<String> numbs = new ArrayList<String>();
	SmsData wd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_widget);
		Intent i = getIntent();
		wnum = i.getIntExtra("wnum", 0);
		// context is a field initialised to this when the object is built, so it is already set
		// here though declared below.
		wd = new SmsData(context);
		wd.load();

	}

	Context context = this;

	public void getContact(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 111);
	}

	@Override
	protected void onActivityResult(int rc, int resultCode, Intent data) {

		switch (rc) {
		case 111:
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				Cursor c = getContentResolver().query(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					cid = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts._ID));
					Log.v("Contact", "ID: " + cid.toString());
					name = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					Log.v("Contact", "Name: " + name.toString());
				}
				c.close();
				Uri u = getPhotoUri(cid);
				if (u != null)
					((ImageView) findViewById(R.id.imagenew)).setImageURI(u);
				numbs.clear();
				String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ " = " + cid.toString();

				Cursor cc = thisContext.getContentResolver().query(
						Phone.CONTENT_URI, null, where, null, null);

				// The text field takes the number marked super-primary, the contact's default, if
				// there is one.
				while (cc.moveToNext()) {
					String prim = cc.getString(cc
							.getColumnIndex(Phone.IS_SUPER_PRIMARY));
					String number = cc.getString(cc.getColumnIndex(Phone.NUMBER));
					numbs.add(number);
					if (!prim.equalsIgnoreCase("0")) {
						((EditText) findViewById(R.id.edNumber)).setText(""
								+ number);
					}
				}
				cc.close();
				if (numbs.size() > 1) {
					removeDialog(DIALOG_ITEMS); // the list is built anew for this contact
					showDialog(DIALOG_ITEMS);
				}
				// With one number it goes straight into the field; with none the field keeps its
				// earlier text.
				if (numbs.size() == 1) {
					phone = numbs.get(0).toString();
					((EditText) findViewById(R.id.edNumber)).setText(""
							+ phone);
				}
			}
			break;
		default:
			break;
		}
	}

	public void ButOk(View v) {
		SmsWidgetData swd = new SmsWidgetData();
		swd.id = wnum;
		// The field holds the number, whether picked, chosen or typed.
		phone = ((EditText) findViewById(R.id.edNumber)).getText().toString();
		swd.number = phone;
		swd.cid = cid;
		Log.v("SmsWidget", wnum+":"+phone+":"+cid);
		SmsData.data.add(swd);
		wd.save();
		RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.widlay);
		String body = "";
		String num = phone;
		// A fresh widget shows dashes for the time and an empty body.
		String tm = "--:--:--";
		rvs.setTextViewText(R.id.tmtext, " " + tm + " ");
		rvs.setTextViewText(R.id.numtext, "" + num);
		// Newlines become spaces so the body stays on one widget line.
		rvs.setTextViewText(R.id.widgettext, ""
				+ body.replace("\n", " "));
		if (!cid.equalsIgnoreCase("0")) {
			Uri u = getPhotoUri("" + cid);
			if (u != null)
				rvs.setImageViewUri(R.id.contIm, u);
			else
				rvs.setImageViewResource(R.id.contIm,
						R.drawable.user_account_icon);
		} else
			rvs.setImageViewResource(R.id.contIm,
					R.drawable.user_account_icon);
		// StartActivity receives the widget action and the "msg" extra when the widget is tapped.
		Intent active = new Intent(context, StartActivity.class);
		active.setAction(SendWidget.ACTION_WIDGET_RECEIVER);
		active.putExtra("msg", "Hello");

		// Using wnum as the request code keeps each widget's PendingIntent separate, and
		// FLAG_CANCEL_CURRENT replaces an earlier one for the same widget with this intent.
		PendingIntent actionPendingIntent = PendingIntent.getActivity(context,
				wnum, active, PendingIntent.FLAG_CANCEL_CURRENT);
		rvs.setOnClickPendingIntent(R.id.widl, actionPendingIntent);

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// A failed update is only printed; the record is already saved and the activity still
		// finishes.
		try {
			appWidgetManager.updateAppWidget(wnum, rvs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	/**
	 * Back does nothing, so ButOk is the only way to close the screen.
	 */
	@Override
	public void onBackPressed() {

	}
	
	public Uri getPhotoUri(String id) {
		try {
			Cursor cur = thisContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID + "=? AND "

							+ ContactsContract.Data.MIMETYPE + "='"
							+ Photo.CONTENT_ITEM_TYPE + "'", new String[] { id }, null);
			if (cur != null) {
				if (!cur.moveToFirst()) {
					cur.close();
					return null; // no photo
				}
				cur.close();
			} else {
				return null; // error in cursor process
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Uri person = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
		return Uri.withAppendedPath(person,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			ListView lv = ((AlertDialog) dialog).getListView();
			switch (which) {
			// Only OK changes the number, using the position checked when it is pressed; list taps
			// just mark a choice.
			case Dialog.BUTTON_POSITIVE:
				Log.d("Dialog", "pos = " + lv.getCheckedItemPosition());
				// With no number chosen, the field keeps what it shows.
				if (lv.getCheckedItemPosition() < 0)
					break;
				phone = numbs.get(lv.getCheckedItemPosition());
				((EditText) findViewById(R.id.edNumber)).setText(""
						+ phone);
				break;
			default:
				Log.d("Dialog", "which = " + which);
				break;
			}
		}
	};

	/**
	 * Built once from numbs and name and cached until onActivityResult removes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Builder adb = new AlertDialog.Builder(this);

		String[] data = {};
		String[] data1 = numbs.toArray(data);

		adb.setTitle(" " + name);
		adb.setSingleChoiceItems(data1, -1, myClickListener);
		adb.setPositiveButton(R.string.okbut, myClickListener);

		return adb.create();

	}

}
