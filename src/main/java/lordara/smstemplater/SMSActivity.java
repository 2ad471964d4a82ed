/*
 * Activity that closes as soon as it is created: onCreate calls the superclass and then finish, so
 * no layout is set and none of its list, adapter, ad or database fields are filled.
 */
package lordara.smstemplater;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import com.google.ads.AdView;

import java.util.ArrayList;

public class SMSActivity extends Activity {

	Context thisContext = this;
	ListView lvMain;
	BoxAdapter boxAdapter;
	ArrayList<FItem> prod = new ArrayList<FItem>();
	String[] data = {"AndroidLost", "Cerberus", "Avast"};

	private AdView adView;
	/* Your ad unit id. Replace with your actual ad unit id. */
	private String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private SQLiteDatabase dbd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
