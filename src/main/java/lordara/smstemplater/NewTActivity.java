/*
 * Edits one FItem and returns it to the caller through the activity result. onCreate takes the
 * item from the "FItem" extra or starts a blank one; Save and Delete copy the three text fields
 * back into it and finish with a result code. getContact opens the contacts picker.
 * onActivityResult then stores the picked contact id and name, shows its photo and collects its
 * numbers into numbs, which onCreateDialog turns into a single-choice list when there is more than
 * one. ff, id, name and numbs are shared between the picker result, the dialog builder and the
 * click listener.
 */
package lordara.smstemplater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class NewTActivity extends Activity {
	private String DEBUG_TAG = "newSMSTemplater";

	Context thisContext = this;
    private FItem ff;
	/**
	 * Decides the result code in Save: RESULT_OK for a new item, 33 for one already stored.
	 */
	boolean nnew = true;
	final int DIALOG_ITEMS = 1;
	final int DIALOG_ADAPTER = 2;
	final int DIALOG_CURSOR = 3;

	/**
	 * Stays "0" until a contact is picked; a pick that returns an empty cursor keeps the previous
	 * value.
	 */
	String id = "0";
	String name = "";
	String phone = "";
	List<String> numbs = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new);
		Intent i = getIntent();
		ff = (FItem) i.getSerializableExtra("FItem");
		if(ff!= null){
			((EditText)findViewById(R.id.edName)).setText(""+ff.name);
			((EditText)findViewById(R.id.edBody)).setText(""+ff.body);
			((EditText)findViewById(R.id.edNumber)).setText(""+ff.number);
			Uri u = getPhotoUri(ff.cId);
			Log.v(DEBUG_TAG, "Contact photo: " + u);
			if(u != null)
				((ImageView) findViewById(R.id.imagenew)).setImageURI(u);
			nnew = ff.id == 0; // not stored yet
		} else {
			ff = new FItem();
			nnew = true;
			((EditText)findViewById(R.id.edName)).setText("New Template");
		}
	}

	/**
	 * Text fields are read again here, so a number typed by hand overrides one taken from a
	 * contact.
	 */
	public void Save(View v){
		ff.name = "" + ((EditText)findViewById(R.id.edName)).getText().toString();
		ff.body = "" + ((EditText)findViewById(R.id.edBody)).getText().toString();
		ff.number = "" + ((EditText)findViewById(R.id.edNumber)).getText().toString();
		Intent intent = new Intent();
		intent.putExtra("FItem", ff);
		// An item with id 0 returns RESULT_OK; one with id 5 returns 33.
		if(nnew)
			setResult(RESULT_OK, intent);
		else
			setResult(33, intent);
		finish();
	}

	/**
	 * Returns the item with result code 99 so the caller can tell a deletion from a save.
	 */
	public void Delete(View v){
		ff.name = "" + ((EditText)findViewById(R.id.edName)).getText().toString();
		ff.body = "" + ((EditText)findViewById(R.id.edBody)).getText().toString();
		ff.number = "" + ((EditText)findViewById(R.id.edNumber)).getText().toString();
		Intent intent = new Intent();
		intent.putExtra("FItem", ff);
		setResult(99, intent);
		finish();
	}
	public void getContact(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		// 111 is the request code matched in onActivityResult.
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
					id = c.getString(c
							.getColumnIndex(ContactsContract.Contacts._ID));
					Log.v("Contact", "ID: " + id.toString());
					name = c.getString(c
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					Log.v("Contact", "Name: " + name.toString());
				}
				c.close();
				ff.cId = ""+id;
				Uri u = getPhotoUri(id);
				Log.v(DEBUG_TAG, "Contact photo: " + u);
				if(u != null)
					((ImageView) findViewById(R.id.imagenew)).setImageURI(u);
				numbs.clear();
				String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ " = " + id.toString();

				Cursor cc = thisContext.getContentResolver().query(
						Phone.CONTENT_URI, null, where, null, null);

				// Each row overwrites ff.number, so after the loop it holds the last number, while
				// the text field gets a super-primary one. With numbers A (primary) then B, the
				// field shows A and ff.number is B.
				while (cc.moveToNext()) {
					String prim = cc.getString(cc
							.getColumnIndex(Phone.IS_SUPER_PRIMARY));
					String number = cc.getString(cc
							.getColumnIndex(Phone.NUMBER));
					ff.number = ""+number;
					numbs.add(number);
					Log.v(DEBUG_TAG, prim+" "+number);
					if(!prim.equalsIgnoreCase("0")) {
						((EditText)findViewById(R.id.edNumber)).setText(""+number);
					}
				}
				cc.close();
				if (numbs.size() > 1) {
					removeDialog(DIALOG_ITEMS); // the list is built anew for this contact
					showDialog(DIALOG_ITEMS);
				}
				// Exactly one number fills the field; with none, the field and ff.number keep
				// their earlier values.
				if (numbs.size() == 1) {
					((EditText)findViewById(R.id.edNumber)).setText(""+ff.number);
				}

			}
			break;
		default:
			break;
		}
	}

	public Uri getPhotoUri(String id) {
		Log.v(DEBUG_TAG, "PersonID: " + id);
		try {
		    Cursor cur = thisContext.getContentResolver().query(
		            ContactsContract.Data.CONTENT_URI, null,
		            ContactsContract.Data.CONTACT_ID
		                    + "=? AND "

		                    + ContactsContract.Data.MIMETYPE + "='"
		                    + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
		                    + "'", new String[] { id }, null);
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
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
		Log.v(DEBUG_TAG, "Person: " + person);

		return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * A tap on a list item stores that number in ff.number; OK copies ff.number into the field, so
	 * OK without a tap shows the last number from the loop.
	 */
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			ListView lv = ((AlertDialog) dialog).getListView();
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				Log.d("Dialog", "pos = " + lv.getCheckedItemPosition());
				((EditText)findViewById(R.id.edNumber)).setText(""+ff.number);
				break;
			default:
				Log.d("Dialog", "which = " + which);
				ff.number = ""+numbs.get(lv.getCheckedItemPosition());
				break;
			}
		}
	};

	/**
	 * The Activity caches the dialog after the first build, so numbs and name are read only then;
	 * onActivityResult removes it first so a new contact's list is used.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Builder adb = new AlertDialog.Builder(this);

		String[] data={};
		String[] data1 = numbs.toArray(data);
		
		adb.setTitle(" "+name);
		// -1 starts the list with nothing checked.
		adb.setSingleChoiceItems(data1, -1, myClickListener);
		adb.setPositiveButton(R.string.okbut, myClickListener);

		return adb.create();

	}

}
