/*
 * Reacts to incoming SMS broadcasts by rebuilding the message from its PDUs and, for every stored
 * entry whose number matches the sender, recording the joined body and receive time, saving the
 * store, playing the default notification sound and pushing text, number, time and contact photo
 * to that entry's widget. The entry's id serves both as the app widget id and as the request code
 * of the widget's click intent. getPhotoUri checks the contacts provider for a photo row before
 * building a photo URI.
 */
package lordara.smstemplater;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;

public class SMSMonitor extends BroadcastReceiver {

	/**
	 * Compared case-insensitively against the broadcast action in onReceive.
	 */
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Loaded fresh on each matching broadcast; load() fills data and save() writes it back.
	 */
	SmsData wd;

	@Override
	public void onReceive(final Context context, final Intent intent) {
   
		if (intent != null && intent.getAction().equalsIgnoreCase(ACTION)) {
    
    		// Retrieve the SMS.
    		Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
    		// A long text arrives as several PDUs in one broadcast, one per segment.
    		SmsMessage[] messages = new SmsMessage[pduArray.length];
    		int i;
    		for (i = 0; i < pduArray.length; i++) {
    			messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);
    		}
    		// The sender is taken from the first segment only.
    		String sms_from = messages[0].getDisplayOriginatingAddress();

    		Log.v("SMSMonitor", sms_from + "");

    		wd = new SmsData(context);
    		wd.load();
    		
    		for (i = 0; i < wd.data.size(); i++) {
    			// Spaces are stripped from both sides before the loose compare, so a stored "+373
    			// 69 123456" and a sender "+37369123456" both become "+37369123456".
    			if (PhoneNumberUtils.compare(wd.data.get(i).number.replace(" ",""), sms_from.replace(" ",""))) {
    				StringBuilder bodyText = new StringBuilder();
    				// Segments are joined in PDU order to restore the full text.
    				for (int ii = 0; ii < messages.length; ii++) {
    					bodyText.append(messages[ii].getMessageBody());
    				}
    				String body = bodyText.toString();

    				String num = wd.data.get(i).number;
    				// Stored as formatted text in the device's default style, so a later widget
    				// refresh can show it unchanged.
    				String tm = DateFormat.getDateTimeInstance().format(new Date());

    				Log.v(sms_from + "", body + "");

    				wd.data.get(i).text = body;
    				wd.data.get(i).time = tm;
    				// Saved before the widget update, so SendWidget.onUpdate later reads the same
    				// text.
    				wd.save();

    				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    				Ringtone r = RingtoneManager.getRingtone(context, notification);
    				r.play();

    				RemoteViews rvs = new RemoteViews(context.getPackageName(),R.layout.widlay);
    				rvs.setTextViewText(R.id.tmtext, " " + tm + " ");
    				rvs.setTextViewText(R.id.numtext, "" + num);
    				// Newlines become spaces so the body stays on the widget's text view as one
    				// run.
    				rvs.setTextViewText(R.id.widgettext, "" + body.replace("\n", " "));
    				
    				// A cid of "0" means no linked contact, so the generic icon is shown;
    				// otherwise the photo is used if the contact has one.
    				if (!wd.data.get(i).cid.equalsIgnoreCase("0")) {
    					Uri u = getPhotoUri(wd.data.get(i).cid + "", context);
    					if (u != null) {
    						rvs.setImageViewUri(R.id.contIm, u);
    					} else {
    						rvs.setImageViewResource(R.id.contIm, R.drawable.user_account_icon);
    					}
    				} else {
    					rvs.setImageViewResource(R.id.contIm, R.drawable.user_account_icon);
    				}
    				
    				Intent active = new Intent(context, StartActivity.class);
    				active.setAction(SendWidget.ACTION_WIDGET_RECEIVER);
    				active.putExtra("msg", "Hello");
    				// The widget id as request code keeps one PendingIntent per widget;
    				// FLAG_CANCEL_CURRENT replaces any earlier one with that code.
    				PendingIntent actionPendingIntent = PendingIntent	.getActivity(context, wd.data.get(i).id,	active,	PendingIntent.FLAG_CANCEL_CURRENT);
    				rvs.setOnClickPendingIntent(R.id.widl,	actionPendingIntent);
    				AppWidgetManager manager = AppWidgetManager.getInstance(context);

    				// A failed update is only logged, so abortBroadcast still runs.
    				try {
    					manager.updateAppWidget(wd.data.get(i).id,	rvs);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				// Stops an ordered broadcast from reaching lower-priority receivers; runs once
    				// for each matching entry.
    				abortBroadcast();
    			}
    		}
    	}
	}
	
	public Uri getPhotoUri(String id,Context ctx) {
		try {
			Cursor cur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.CONTACT_ID +
					"=? AND "
					+ ContactsContract.Data.MIMETYPE +
					"='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", new String[] { id }, null);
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
			e.printStackTrace(); return null;
		}
		
		// The id must be numeric here; this parse sits outside the try, so a NumberFormatException
		// reaches the caller.
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
		return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}
	
}
