/*
 * Handles two kinds of incoming intent and then always closes. A SEND of type text/xml becomes a
 * new FItem, titled from EXTRA_TITLE or a default string, which is handed to StartActivity. A VIEW
 * points at a file whose text is copied into the "Import" preferences under "sql", after which the
 * file is deleted. sPref is static and is reassigned on every onCreate before either branch uses
 * it.
 */
package lordara.smstemplater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressLint("SdCardPath")
public class DBIntent extends Activity{

	private String DEBUG_TAG = "sendSMSTemplater";

	Context thisContext = this;
    private FItem ff;
    static SharedPreferences sPref;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sPref = getSharedPreferences("Import", Context.MODE_MULTI_PROCESS);
		
	    setContentView(R.layout.activity_get);
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();
		Log.v("DBIntent", action + "");    
		Log.v("DBIntent", type + "");    
		Log.v("DBIntent", intent.getDataString() + "");    
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	    	if ("text/xml".equals(type)) {
	    		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	            String theme = intent.getStringExtra(Intent.EXTRA_TITLE);
	            // A title of fewer than three characters, such as "Hi", is replaced by the
	            // SenderTitle string.
	            if(theme == null || theme.length()<3)
	            	theme = (String) getResources().getText(R.string.SenderTitle);
	            if (sharedText != null) {
	            	FItem ff = new FItem();
        	    	ff.name = "" + theme;
        	    	ff.body = "" + sharedText;
        	    	ff.number = "";
        			Intent it = new Intent(thisContext, StartActivity.class);
        			// FItem is Serializable, and "FItem" is the key NewTActivity reads back.
        			it.putExtra("FItem", ff);
        			startActivity(it);
	            } 
	            
	            
	        }
	    }
	    if (intent != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
	        String sql;
	        Uri ur = Uri.parse(intent.getDataString());
	        File f = new File(ur.getPath());
	        // Only files that do not resolve into the app's own data directory are read and
	        // deleted.
	        if (!isInsideAppData(f)) {
	        try {
			    InputStream is = new FileInputStream(f.getAbsolutePath());
			    BufferedReader r = new BufferedReader(new InputStreamReader(is));
			    StringBuilder lines = new StringBuilder();
			    // Each line is stored with a trailing newline, so the text ends in one even when
			    // the file does not.
			    while ((sql = r.readLine()) !=null){
			    	lines.append(sql).append("\n");
			    }
			    r.close();
			    // One value holds all lines; removing it first makes a second import of a file a change too.
			    Editor ed = sPref.edit();
			    ed.remove("sql").commit();
			    ed.putString("sql", lines.toString());
			    ed.commit();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        // The file is deleted after the attempt, whether or not reading succeeded.
	        f.delete();
	        }
	        
	        
		}
	    finish();
	}

	/**
	 * Canonical paths resolve links and ".." segments, and the trailing separator keeps a sibling
	 * such as /data/data/appx from matching /data/data/app. When a path cannot be resolved the
	 * file counts as inside, so it is neither read nor deleted.
	 */
	private boolean isInsideAppData(File f) {
		try {
			String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return true;
		}
	}

	
}
