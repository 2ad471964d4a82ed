/*
 * Keeps SMS templates in one SQLite table and shows them in a list, which alltemplates() rebuilds
 * from the table after every change. Tapping a row opens SendActivity with request 121. A long
 * press, the new-template button or a shared template opens NewTActivity with request 112, and
 * onActivityResult maps result 99 to delete, 33 to update and RESULT_OK to insert. Preset menu
 * entries run SQL lines from bundled assets, and the send entry writes every row as an SQL line to
 * a private file and shares it. Imports arriving under the "sql" key of the "Import" preferences
 * run line by line, and all database work goes through dbd, which is reopened from a new DBHelper
 * whenever it is found closed.
 */
package lordara.smstemplater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StartActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private String DEBUG_TAG = "SMSTemplater";

	static final String DB_NAME = "templates.db";

	final String TABLE_NAME = "Templates";
	/**
	 * Only id is unique and it autoincrements; name falls back to "new template" when an insert
	 * leaves it out, and body, number and contact_id may be NULL.
	 */
	final String CREATE_TABLE = "CREATE TABLE Templates (id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,name varchar NOT NULL DEFAULT \"new template\",body varchar,number varchar,contact_id varchar)";
	final String DROP_TABLE = "DROP TABLE IF EXISTS Templates";
	Context thisContext=this;
	private DBHelper mDb;
	private SQLiteDatabase dbd;
	
	BoxAdapter boxAdapter;
	/**
	 * Holds the rows of the last alltemplates() pass in id order; the click listeners index into
	 * it, so it must be rebuilt together with the adapter.
	 */
	ArrayList<FItem> prod = new ArrayList<FItem>();
	ListView lvMain;
	private AdView adView;
	/**
	 * The order of these labels must match cases 0, 1 and 2 in myClickListener, which pick the
	 * asset file for each preset.
	 */
	String[] data = {"AndroidLost", "Cerberus", "Avast"};

    /** ID рекламного блока AdMob. */
    private String MY_AD_UNIT_ID="YOUR_AD_UNIT_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the database is opened, so onSharedPreferenceChanged relies on dbd
		// being set by the time an import arrives.
		getSharedPreferences("Import", MODE_MULTI_PROCESS).registerOnSharedPreferenceChangeListener(this);
		setContentView(R.layout.activity_start);
		
      // Создание AdView.
      adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);

      // Поиск LinearLayout, предназначенного для адмоба.
      LinearLayout layout = (LinearLayout)findViewById(R.id.adLay);

      // Добавление adView.
      layout.addView(adView);

      // Инициирование универсального запроса адмоба.
      AdRequest request = new AdRequest();
      Set<String>ss=new HashSet<String>();
      ss.add("SMS");
      ss.add("СМС");
      ss.add("Anti Theft");
      ss.add("Против кражи телефона");
      
      request.setKeywords(ss);
      adView.loadAd(request);		
		
		
		// The database must be open before alltemplates(), which queries through dbd.
		mDb = new DBHelper(getApplicationContext());
		dbd=mDb.getWritableDatabase();
		alltemplates();			
		// A template shared through DBIntent opens in the editor, as a new one.
		FItem shared = (FItem) getIntent().getSerializableExtra("FItem");
		// Only a launch that carries an FItem extra opens the editor; its outcome comes back
		// through the 112 branch of onActivityResult.
		if (shared != null) {
			Intent intent = new Intent(thisContext, NewTActivity.class);
			intent.putExtra("FItem", shared);
			startActivityForResult(intent, 112);
		}
	}		

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.start, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res=false;
	    // Each handled item returns true so the framework stops processing it; anything else goes
	    // to the superclass.
	    switch (item.getItemId()) {
	    case R.id.action_get:
	    	about();
	        res=true;
	        break;
	    case R.id.action_send:
	    	sendDB();
	        res=true;
	        break;
	    case R.id.presets:
	    	presets();
	        res=true;
	        break;
	    default:
	        res=super.onOptionsItemSelected(item);
	    }

	    return res;
	}	
	
	public void presets(){
		AlertDialog.Builder adl=new AlertDialog.Builder(this);
		adl.setTitle(R.string.presetsm);
	    // -1 leaves no row checked, and the same listener gets both row taps and the OK button.
	    adl.setSingleChoiceItems(data, -1, myClickListener);
		adl.setPositiveButton(R.string.okbut, myClickListener);
		adl.show();
	}
	
    DialogInterface.OnClickListener myClickListener =
      new DialogInterface.OnClickListener() {
        // which is the row index for a tap but BUTTON_POSITIVE for the button, so only the button
        // runs a preset; taps merely move the check mark.
        public void onClick(DialogInterface dialog, int which) {
          ListView lv = ((AlertDialog) dialog).getListView();
          if (which==AlertDialog.BUTTON_POSITIVE) {
              // ListView reports -1 when nothing is checked, which matches no case, leaves prs
              // empty and makes the length test below skip the import.
              int pos = lv.getCheckedItemPosition();
              String prs="";
              Log.d(DEBUG_TAG, "pos = " + pos);
              switch (pos) {
              case 0:
            	  prs="androidlost";
          		break;
              case 1:
            	  prs="cerberus";
            	  break;
              case 2:
            	  prs="avast";
          		break;
              }
              // Every preset name is longer than three characters, so this passes for any chosen
              // preset; for example, position 2 gives "avast", then "avast.sql".
              if(prs.length()>3){
            	prs+= ".sql";  
              
            	InputStream is=null;  	    	    
            	  	    
            	   ArrayList<String> list= new ArrayList<String>();
            	   
            	try {
            		is = thisContext.getAssets().open(prs);
            	} catch (IOException e) {
            		Log.d(DEBUG_TAG, e.getMessage());
            	}
            	    
            	DataInputStream dis = new DataInputStream(is);
            	String data = null;
            	    	    
            	try{
            		// Each line of the asset is kept as one string, and each becomes one statement
            		// below, so a statement in a preset file must fit on a single line.
            		while((data=dis.readLine())!=null){
            			list.add(data);
            		}
            		dis.close();
            	}catch (IOException e) {
            	    e.printStackTrace();
            	} 
            	
            	if(!dbd.isOpen()){
        			mDb = new DBHelper(getApplicationContext());
        			dbd=mDb.getWritableDatabase();     		
        		}
        		
        		if(!dbd.isOpen()){
        			mDb = new DBHelper(getApplicationContext());
        			dbd=mDb.getWritableDatabase();     		
        		}
        		
            	for(String dt:list){
            		Log.d(DEBUG_TAG, "item=" + dt);
            		dbd.execSQL(dt);
            	}
            	// Reloads the list so rows added by the preset show at once.
            	alltemplates();         	
        	  }
          } else
            Log.d(DEBUG_TAG, "which = " + which);
        }
      };
	
	
	public void about(){
		AlertDialog.Builder adl=new AlertDialog.Builder(this);
		adl.setTitle(R.string.abouttitle);
		adl.setMessage(R.string.abouttext);
		adl.setPositiveButton(R.string.okbut, new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		adl.show();
	}
	
	// Строковый литерал SQL: кавычки внутри удваиваются; пустое поле остаётся NULL
	private static String quoted(String value) {
		if (value == null)
			return "NULL";
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
	 
	/**
	 * Writes the whole table to Exchange.xml as one INSERT OR REPLACE line per row, then offers it
	 * through a share chooser.
	 */
	public void sendDB(){
		File df = thisContext.getCacheDir();

	    if (!df.exists() || !df.isDirectory()) {
	        df.mkdirs();
	    }
	    
		try {
			// MODE_PRIVATE overwrites any earlier export instead of appending to it.
			FileOutputStream tf = openFileOutput("Exchange.xml", MODE_PRIVATE);
			
			Cursor c=dbd.query(TABLE_NAME, null, null, null, null, null, "id");
			
			Log.d("Cursor", c.toString());
			   // ставим позицию курсора на первую строку выборки
			   // если в выборке нет строк, вернется false
			   if (c.moveToFirst()) {
			    	
			     do {
			    	 FItem ff= new FItem();
			    	 ff.id= c.getInt(c.getColumnIndex("id"));
			    	 ff.name=c.getString(c.getColumnIndex("name"));
			    	 ff.body=c.getString(c.getColumnIndex("body"));
			    	 ff.number=c.getString(c.getColumnIndex("number"));
			    	 ff.cId=c.getString(c.getColumnIndex("contact_id"));
			    	 
			    	 // id is not exported; since it is the only unique column, every imported line
			    	 // adds a new row with a fresh id instead of replacing one.
			    	 tf.write(("INSERT OR REPLACE INTO "+TABLE_NAME+" ( "
		    						+"name"
		    						+",body"
		    						+",number"
		    						+",contact_id"
									+" ) VALUES ( "
									+quoted(ff.name)
									+" , "
									+quoted(ff.body)
									+" , "
									+quoted(ff.number)
									+" , "
									+quoted(ff.cId)
									+" );\n").getBytes());
			     } while (c.moveToNext());
			     // Flushing happens only when at least one row was written; an empty table still
			     // yields an empty file and the share below.
			     tf.flush();
			   }
			   
			   tf.close();
			   
			   Log.d("Cursor", c.toString());
			   c.close();
			
		    Intent shareIntent = new Intent();
		    shareIntent.setAction(Intent.ACTION_SEND);
		    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Templates Exchange");
		    shareIntent.putExtra(Intent.EXTRA_TEXT, "SMS Template Set");
		    // The attachment is the provider's EXCHANGE Uri, and FLAG_GRANT_READ_URI_PERMISSION
		    // lets the chosen app read it.
		    shareIntent.putExtra(Intent.EXTRA_STREAM, ExchangeProvider.EXCHANGE);
		    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    shareIntent.setType("text/xml");
		    startActivity(Intent.createChooser(shareIntent,
		    		getResources().getText(R.string.send_to)));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
		 
        @Override
        protected void onActivityResult(int rc, int resultCode, Intent data) {
        	
            // Request 121 comes from a row tap; after a successful send the list is reloaded and
            // the returned template's name, body and number are shown.
            if (rc == 121 && resultCode==RESULT_OK) {
            	FItem fr = (FItem) data.getSerializableExtra("FItem");
            	alltemplates();
           	 
            	new AlertDialog.Builder(thisContext)
            		.setTitle("\""+fr.name+"\" sended.")
            		.setMessage("\""+fr.body+"\" \n"+fr.number)
            		.setPositiveButton(R.string.okbut, new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
            	}).show();
            }
        	
            if (rc == 112) {
            	// Result 99 deletes the row whose id the editor returned.
            	if(resultCode==99){
           		 FItem ff=(FItem)data.getSerializableExtra("FItem");
           		 if(!dbd.isOpen()){
           			mDb = new DBHelper(this.getApplicationContext());
           			dbd=mDb.getWritableDatabase();     		
           		 }
           		dbd.delete(TABLE_NAME, "id="+ff.id, null);
           		alltemplates();
           	 }
            	
            	// Result 33 overwrites all four editable columns of the row with the returned id;
            	// a failure is turned into an unchecked Error.
            	if(resultCode==33){
                	 FItem ff=(FItem)data.getSerializableExtra("FItem");
                	 if(!dbd.isOpen()){
                			mDb = new DBHelper(this.getApplicationContext());
                			dbd=mDb.getWritableDatabase();     		
                		}
                	 
                	 ContentValues cv = new ContentValues();
                	 cv.put("name", ff.name);
                	 cv.put("body", ff.body);
                	 cv.put("number", ff.number);
                	 cv.put("contact_id", ff.cId);
                	 
                	 try{
                		 dbd.update(TABLE_NAME, cv, "id="+ff.id, null);
                	 }catch(SQLException sqle){
                		 throw new Error(sqle.getMessage());
                	 }
                	cv.clear();
                 }
            	
            	// RESULT_OK inserts the returned template as a new row; id is left out so SQLite
            	// assigns the next autoincrement value.
            	if (resultCode == RESULT_OK) {
            		 FItem ff=(FItem)data.getSerializableExtra("FItem");
            		 if(!dbd.isOpen()){
            			mDb = new DBHelper(this.getApplicationContext());
            			dbd=mDb.getWritableDatabase();     		
            		 }
            		 
            		 ContentValues cv = new ContentValues();
                	 cv.put("name", ff.name);
                	 cv.put("body", ff.body);
                	 cv.put("number", ff.number);
                	 cv.put("contact_id", ff.cId);
            		 
            		 try{
                   		 dbd.insert(TABLE_NAME, null, cv);
                   	 }catch(SQLException sqle){
                   		
                   			 throw new Error(sqle.getMessage());
                   		
                   	 }
                	 cv.clear();
            	 }
            	 // Runs for every 112 result, including ones that matched no branch above.
            	 alltemplates();
             }	
        }
		
		
		
		   public void newTemplate(View v) {
		   	Intent intent = new Intent(thisContext, NewTActivity.class);
		   	startActivityForResult(intent, 112);	
		   }
	 
	// генерируем данные для адаптера
	   public void alltemplates(){
		   
		   // Clearing prod and giving the list a new adapter means no stale rows remain after
		   // deletes.
		   prod.clear();
		     boxAdapter = new BoxAdapter(this, prod);
		
		     // настраиваем список
		     lvMain = (ListView) findViewById(R.id.lvMain);
		     lvMain.setAdapter(boxAdapter);
		
		     if(!dbd.isOpen()){
     			mDb = new DBHelper(this.getApplicationContext());
     			dbd=mDb.getWritableDatabase();     		
     		}
		     
		     
		   try{
		       Cursor c=dbd.query(TABLE_NAME, null, null, null, null, null, "id");
		       
		       Log.d("Cursor", c.toString());
				   // ставим позицию курсора на первую строку выборки
				   // если в выборке нет строк, вернется false
				   if (c.moveToFirst()) {
				    	
				     do {
				    	 FItem ff= new FItem();
				    	 ff.id= c.getInt(c.getColumnIndex("id"));
				    	 ff.name=c.getString(c.getColumnIndex("name"));
				    	 ff.body=c.getString(c.getColumnIndex("body"));
				    	 ff.number=c.getString(c.getColumnIndex("number"));
				    	 ff.cId=c.getString(c.getColumnIndex("contact_id"));
				    	 prod.add(ff);
				    	 // The adapter is told about each added row as it arrives rather than once
				    	 // at the end.
				    	 boxAdapter.notifyDataSetChanged();
				     } while (c.moveToNext());
				   }
				   Log.d("Cursor", c.toString());
				   c.close();
				   
				   // Listeners are set again on every reload, replacing the previous ones; both
				   // use the adapter's row id as the index into prod.
				   lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
					     @Override
					     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					    	 Intent intent = new Intent(thisContext, SendActivity.class);
					         intent.putExtra("FItem", prod.get((int) id));
					         startActivityForResult(intent, 121);			        	 
					     }
				   });

                  lvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

					@Override
					public boolean onItemLongClick(AdapterView parent,
							View view, int position, long id) {
						 Intent intent = new Intent(thisContext, NewTActivity.class);
			    	     intent.putExtra("FItem", prod.get((int) id));
			    	     startActivityForResult(intent, 112);
			    		
						return true;
					}                	  
                  });
		   	  } catch (SQLException sqle){
		   		 // SQL failures while loading are turned into an unchecked Error instead of
		   		 // leaving a half-filled list.
		   		 throw new Error(sqle.getMessage());
		   	}
   	}
	   
	

		/**
		 * Inner class, so it reads DB_NAME, CREATE_TABLE, DROP_TABLE, TABLE_NAME and DEBUG_TAG
		 * from the enclosing activity.
		 */
		public class DBHelper extends SQLiteOpenHelper {
			static final int DB_VER =1;
			final String DATA_FILE_NAME = "data.txt";
			Context mContext;
			
			public DBHelper(Context context) {
				//An easier way to deal with creating/managing our db. 
				//Knows whether db exists, creates or upgrades as needed
				super(context, DB_NAME, null, DB_VER);
				Log.d(DEBUG_TAG, "constructor called");
				mContext = context;
			}
			
			public void onCreate(SQLiteDatabase db){
				//called when there is no db, execute DB creation in SQL
				Log.d(DEBUG_TAG, "onCreate() called");
				// SQLiteOpenHelper calls this only when the database file does not exist yet, so
				// the table is created once.
				db.execSQL(CREATE_TABLE);
			}
			
			/**
			 * Any version change drops the table with all templates and recreates it empty.
			 */
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
				db.execSQL(DROP_TABLE);
				onCreate(db);
			}
				
			/**
			 * Reads the data.txt asset into a list, one entry per line; a read error is logged and
			 * the lines read so far are returned.
			 */
			private ArrayList<String> getData(){	    	    
				InputStream is=null;  	    	    
				
			   ArrayList<String> list= new ArrayList<String>();
			   
				try {
					is = mContext.getAssets().open(DATA_FILE_NAME);
				} catch (IOException e) {
					Log.d(DEBUG_TAG, e.getMessage());
				}
				
		    	DataInputStream dis = new DataInputStream(is);
		    	String data = null;
		    	    	    
		    	try{
		    		while((data=dis.readLine())!=null){
		    			list.add(data);
		    		}
		    	}catch (IOException e) {
		    	    e.printStackTrace();
		    		} 
				return list;		
			 }
			    
			   /**
			    * Inserts each line of data.txt as a template name, leaving body, number and
			    * contact_id NULL; nothing is inserted when db is null.
			    */
			   private void fillData(SQLiteDatabase db){
			    	ArrayList<String> list=getData();
			    	for(String dt:list){
			    		Log.d(DEBUG_TAG, "item="+dt);
			    		}
			    	
			    	if(db!=null){
			    		
			    	for(String dat:list){
		    			 ContentValues values = new ContentValues();
		    			 values.put("name", dat);
		    			 db.insert(TABLE_NAME, null, values);
		    			}
		    		
		    		}
			    	else Log.d(DEBUG_TAG, "db null");
			   }	   
	
		}
		

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// A missing value reads as an empty string, which splits into a single empty line and
			// runs nothing.
			String data=prefs.getString(key, "");
			// Only the "sql" key imports, matched case-insensitively; other keys are ignored.
			if(key.equalsIgnoreCase("sql")){
				// DBIntent hands over the whole imported file, one statement a line.
				for (String sql : data.split("\n")) {
					// Empty lines, such as the one after a trailing newline, are skipped so
					// execSQL never gets an empty statement.
					if (sql.length() > 0)
						dbd.execSQL(sql);
				}
				alltemplates();
			}
		}
		   
}
