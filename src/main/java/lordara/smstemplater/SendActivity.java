/*
 * Shows one template entry, received as a serialized FItem extra, with its name, number, body and
 * contact photo, lets the user edit the text and sends it as a multipart SMS. After sending it
 * stores the number and contact id in the "SMS" preferences and returns the FItem to the caller
 * with RESULT_OK; an empty number finishes with RESULT_CANCELED and sends nothing.
 */
package lordara.smstemplater;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class SendActivity extends Activity {

	private String DEBUG_TAG = "sendSMSTemplater";
	private FItem ff;
	/**
	 * Points at this activity and serves as the context for the contacts query.
	 */
	Context thisContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send);
		
		// Null when the activity starts without an "FItem" extra; the views then keep their layout
		// defaults.
		ff = (FItem) getIntent().getSerializableExtra("FItem");	
		
		if (ff!=null){
			((TextView) findViewById(R.id.dataView)).setText(ff.name+"\n"+ff.number);
			((EditText) findViewById(R.id.sendData)).setText(""+ff.body);
			
			// The image is only replaced when the contact has a photo row.
			Uri u = getPhotoUri(ff.cId);
			
			Log.v(DEBUG_TAG,"Contact photo: "+u);
			if(u!=null){((ImageView) findViewById(R.id.imagesend)).setImageURI(u);}
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void Send(View v) {

		if (ff.number.length()>0){
			sendSMS(ff.number, ((EditText) findViewById(R.id.sendData)).getText().toString());
			// Keeps the last recipient under "number" and "cid"; commit writes synchronously
			// before finish.
			SharedPreferences sPref = getSharedPreferences("SMS", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString("number", ff.number);
			ed.putString("cid", ff.cId);
			ed.commit();		
			Intent rr = new Intent();
			// The returned FItem still carries its original body; the edited text is only sent,
			// not copied into it.
			rr.putExtra("FItem",ff);
			setResult(RESULT_OK,rr);
			this.finish();
		} else {setResult(RESULT_CANCELED);this.finish();}		
	}
	
	private void sendSMS(String phoneNumber, String message) {	
		Log.v("phoneNumber",phoneNumber);
		Log.v("MEssage",message);
	
		// Opens SMSActivity when fired; used as the sent intent for every part.
		PendingIntent pi = PendingIntent.getActivity(this, 0,
				new Intent(this, SMSActivity.class), 0);
		SmsManager sms = SmsManager.getDefault();
		// A text longer than one SMS goes in parts; each part reports its send result.
		ArrayList<String> parts = sms.divideMessage(message);
		// nCopies gives one sent intent per part, e.g. a 300-character GSM text splits into 2
		// parts and gets 2 copies; delivery intents are null, so no delivery reports are
		// requested.
		sms.sendMultipartTextMessage(phoneNumber, null, parts,
				new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), pi)), null);
	}
	
	/**
	 * Same lookup as SMSMonitor.getPhotoUri, using thisContext and logging the id and built URI.
	 */
	public Uri getPhotoUri(String id) {
		Log.v(DEBUG_TAG,"PersonID: "+id);
		try {
			Cursor cur = thisContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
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
		
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
		Log.v(DEBUG_TAG,"Person: "+person);
		return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}
}
