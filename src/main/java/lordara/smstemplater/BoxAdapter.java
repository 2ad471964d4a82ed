/*
 * Adapts a list of FItem records to list rows, each showing "id) name", a contact photo or a
 * default icon, the message body and the number. getView inflates or reuses a row and fetches the
 * item through getProduct. It then asks getPhotoUri whether the contact id has a photo row in the
 * contacts Data table before pointing the image at that contact's photo. The adapter holds the
 * caller's list itself, so count and rows follow whatever that list contains.
 */
package lordara.smstemplater;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("ViewHolder")
public class BoxAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<FItem> objects;
	Typeface bsomeFont;

	/**
	 * The inflater is fetched once here and reused for every row getView has to create.
	 */
	BoxAdapter(Context context, ArrayList<FItem> products) {
		ctx = context;
		objects = products;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// возвращает количество элементов
	public int getCount() {
		return objects.size();
	}

	// возвращает элемент по позиции
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	public long getItemId(int position) {
		// The row id is the position, not FItem.id, so it shifts when items are added or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// используем созданные, но не используемые view
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.adapter, parent, false);
		}
		
		// For id 3 and name Greeting the title reads "3) Greeting".
		FItem p = getProduct(position);
		( (TextView) view.findViewById(R.id.title)).setText(p.id+ ") " + p.name);
		
		// Every branch sets the image because a reused row still carries the previous item's
		// picture.
		if(p.cId != null){
			Uri u = getPhotoUri(p.cId);
			if(u != null)
				( (ImageView) view.findViewById(R.id.contIm)).setImageURI(u);
			else
				( (ImageView) view.findViewById(R.id.contIm)).setImageResource(R.drawable.user_account_icon);
		}
		else
				( (ImageView) view.findViewById(R.id.contIm)).setImageResource(R.drawable.user_account_icon);
		if (p.body != null && p.body.length() > 0){
			( (TextView) view.findViewById(R.id.body)).setText(p.body);
		}
		else 
			( (TextView) view.findViewById(R.id.body)).setText("---");
		if (p.number != null && p.number.length() > 0){
			( (TextView) view.findViewById(R.id.number)).setText(p.number);
		}
		else {
			( (TextView) view.findViewById(R.id.number)).setText(R.string.nonumber);
		}
		
		return view;

	}

	// товар по позиции
	FItem getProduct(int position) {
		return ((FItem) getItem(position));
	}

	/**
	 * Returns null when the contact has no photo row, when the query yields no cursor, or when the
	 * query throws; otherwise it returns the photo URI. The id must be a decimal contact id, since
	 * it is parsed with Long.parseLong after the try block.
	 */
	public Uri getPhotoUri(String id) {
	    try {
	        Cursor cur = ctx.getContentResolver().query(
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
	    // For id 42 this gives the Contacts content URI with /42 and then the photo directory
	    // appended.
	    Uri person = ContentUris.withAppendedId(
	            ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
	    return Uri.withAppendedPath(person,
	            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}	

}
