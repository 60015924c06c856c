/*
 * Acts as the main list screen: on start it installs the database if it is absent, opens it, fills
 * an autocomplete field with every command and lists the favourites. Menu items switch between
 * favourites and all pages, start an online update check, open a help context menu, or compose
 * support emails. Picking a list row opens ManPageDetails by row id, and picking a suggestion
 * opens it by command; on return the favourites list is refilled so flag changes show. The nested
 * DatabaseUpdate checks a remote version line on a plain thread, then, once the user confirms,
 * downloads, gunzips and copies a new database file as an AsyncTask, reopens the database and
 * rebuilds both views.
 */
package com.dorravio.manpages;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class ManPagesOverview extends ListActivity {
	private static final int ACTIVITY_EDIT=1;
	private Cursor cursor;
    public Bundle savedInstanceStateB;
	/**
	 * Built in a field initializer, before onCreate, with the activity as context. The constructor
	 * only stores the context, and the database is not touched until onCreate.
	 */
	DatabaseHelper myDbHelper = new DatabaseHelper(this);
	public ProgressBar progressBar;
	public AutoCompleteTextView textView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		savedInstanceStateB  = savedInstanceState;
		setContentView(R.layout.main_list);
		textView = (AutoCompleteTextView) findViewById(R.id.autocomplete);

		// On any failure the activity reports the error, finishes and returns, so nothing below
		// runs against an unopened database.
		try {

			myDbHelper.createDataBase();
			myDbHelper.openDataBase();

		} catch (Exception sqle) {
			Log.e("myDbHelper", String.valueOf(sqle));
			Utils.ToastLong(this, "Please report the error below:" + sqle);
			finish();
			return;
		}
		registerForContextMenu(getListView());
		
		InitAutoComplete();
		// 0 selects favourites; any other value lists all pages.
		fillData(0);
		AppRater.app_launched(this);
	}
	

    /**
     * Also called from DatabaseUpdate.onPostExecute, so after an update the suggestions are
     * rebuilt from the new data.
     */
    private void InitAutoComplete() {
    	     	 
         String[] autocomplete_command  = myDbHelper.fetchAutoComplete();
         ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_list, autocomplete_command);
         Log.i(this.toString(),autocomplete_command[0]);
         textView.setAdapter(adapter);
         textView.setOnItemClickListener(new AdapterView.OnItemClickListener()    {
         @Override
         public void onItemClick(AdapterView parent, View v, int position, long id){

             String item = (String)parent.getItemAtPosition(position);

             // Passes only the command, so ManPageDetails takes its lookup-by-command path.
             ManPageDetails(item);

         }
    });

    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_option, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case R.id.showfav:
			fillData(0);
			break;
		case R.id.showall:
			fillData(1);
			break;
		case R.id.update:
			CheckUpdate();
			break;
		case R.id.help:
				Help();
		    break;
		case R.id.bug_installation:
		case R.id.bug_databaseupgrade:
		case R.id.bug_other:
			SendEmail(item.getTitle(), true);
			break;
		case R.id.missing:
		case R.id.improvements:
		case R.id.other:
			SendEmail(item.getTitle(), false);
			break;
		}
		return true;
	}

	/**
	 * Bug reports put phone details first and append " problem" to the subject, so the menu title
	 * "Other" becomes "Other problem". Every message goes to the support address and ends with a
	 * request for more details.
	 */
	private void SendEmail(CharSequence title, boolean isBugReport) {
		String body = "";
		if (isBugReport) {
			body = Utils.PhoneDetails(getApplicationContext() );
			title = title + " problem";
		}
		body = body + "\n Please provide more details:\n";
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.support) } );
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		startActivity(emailIntent);
	}
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.question, menu);
            menu.setHeaderTitle("Choose an Option");
            super.onCreateContextMenu(menu, v, menuInfo);
    }

	/**
	 * Shows the "question" context menu, which works because onCreate registered the list view for
	 * context menus.
	 */
	private void Help() {
			openContextMenu (getListView());
	}

	/**
	 * The same DatabaseUpdate instance is used for the check and for execute, so the filesize set
	 * by CheckIfUpdate is available when onPreExecute sizes the progress bar. The dialog and
	 * toasts are posted through runOnUiThread because they must be built on the UI thread.
	 */
	private void CheckUpdate() {
		final DatabaseUpdate t = new DatabaseUpdate(this);
		// The version is fetched off the UI thread, where Android forbids network access.
		new Thread(new Runnable() { public void run() {
		final boolean update = t.CheckIfUpdate();
		runOnUiThread(new Runnable() { public void run() {
		if (update) {
			Log.d("CheckUpdate_y","yes");
			AlertDialog alertDialog = new AlertDialog.Builder(ManPagesOverview.this).create();
			alertDialog.setIcon(R.drawable.ic_menu_help);
			alertDialog.setTitle(R.string.getupdate_q);
			alertDialog.setMessage(getString(R.string.getupdate_warning));
			alertDialog.setButton("Yes",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// An AsyncTask can be executed only once; a new instance is created each time
			    	// CheckUpdate runs.
			    	t.execute();
				} });
			alertDialog.setButton2("No",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				} });
			alertDialog.show();
			
		} else {
			Log.d("CheckUpdate_n" ,"no");
			Utils.ToastLong(ManPagesOverview.this, getString(R.string.getupdate_noupdate));
		}
		} });
		} }).start();
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this, ManPageDetails.class);
		// id is the row's _id, supplied by the cursor adapter.
		i.putExtra("rowid", id);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		fillData(0);
	}



    /**
     * Declared static so it holds no hidden reference to the activity. It reaches the activity
     * only through mContext, which onPostExecute casts to ManPagesOverview, so the context passed
     * in must be that activity.
     */
    static class DatabaseUpdate extends AsyncTask<Void, Integer, Integer> {
	    private ProgressDialog progDialog;
	    private Context mContext;
	    Boolean SucessUpgrade = false;
	    String ErrorMessage = "";
	    Boolean isRunning = null;
	    File gzip_man = null;
	    Boolean MyReturn = false;
	    Boolean Downloaded = false;
	    Boolean Extracted = false;
	    String path = null;
        File baseDir = Environment.getExternalStorageDirectory();
		String OnlineString = null;
		float OnlineVersion = -1;

		/**
		 * Set from the third field of the version line. getFilesize divides by 1024 to match the
		 * KB values from publishProgress; for example, 2097152 gives a progress maximum of 2048.
		 */
		private int filesize = 0;


	    public DatabaseUpdate(Context context) {
	        mContext = context;
	    }

	    public int getFilesize () {
	    	return filesize/1024;
	    }


	    /**
	     * The maximum comes from filesize, so CheckIfUpdate must have run on this same instance;
	     * otherwise the maximum is 0.
	     */
	    @Override
	    protected void onPreExecute() {
	        progDialog = new ProgressDialog(mContext);
	        progDialog.setCancelable(false);
	        progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL) ;
	        progDialog.setMax(getFilesize());
	        progDialog.setMessage(mContext.getText(R.string.getupdate_downloading));
	        progDialog.setIcon(R.drawable.ic_menu_help);
	        progDialog.show();
	        super.onPreExecute();
	    }

	    /**
	     * Fetches the version line again; its fields are split on ';', with field 0 the version as
	     * a float and field 1 the download URL. The download runs only when the online version is
	     * greater than the local one. The return value is always 1; the outcome is kept in
	     * SucessUpgrade and ErrorMessage.
	     */
	    @Override
	    protected Integer doInBackground(Void...params) {
	    	isRunning = true;
	    	
	    	// This local OnlineString hides the field of the same name, while OnlineVersion here
	    	// is the field, which onPostExecute saves.
	    	String OnlineString = CheckVersion();
			if (OnlineString != null) {
				OnlineVersion = Float.valueOf(OnlineString.split(";")[0]);
			    float LocalVersion = GetLastVersion();
			    if ( OnlineVersion > LocalVersion) {
			    	path = OnlineString.split(";")[1];
			        Log.d("doInBackground", "Update needed");
			        DownloadFileTask();
			    } else {
			    Log.d("doInBackground", "Update not needed");
			}
		    } 
	    	return 1;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	        if (progDialog.isShowing()) {
	        	try {
	        		progDialog.dismiss();
	        		progDialog = null;
	        	}catch (Exception e) {
	        		
	        	}
	        }
	        Log.d("POST_EXECUTE", "post_xecute");
	        // On success, stores the new version and reopens the database so that queries read the
	        // replaced file. In either case the autocomplete and the favourites list are rebuilt.
	        if (isSuccessful() ) {
	        	Utils.ToastLong(mContext, R.string.getupdate_sucessfull_upgrade);
	        	Utils.setDBVersion(mContext, OnlineVersion);
	        	((ManPagesOverview) mContext).myDbHelper.openDataBase();
	        }else {
	        	Utils.ToastShort(mContext, "Please report the error below:" + WhatisTheError());
	        }
  	        ((ManPagesOverview) mContext).InitAutoComplete();
	        ((ManPagesOverview) mContext).fillData(0);
	        super.onPostExecute(1);
	    }

	@Override
	    protected void onProgressUpdate(Integer... progress) {
	        if (progDialog.isShowing())
	        progDialog.setProgress(progress[0]);
	        super.onProgressUpdate();
	    }

	/**
	 * Runs three stages, each gated by the flag of the one before: download to file_gzip, gunzip
	 * to file_gunziped, then copy to the database file. Any exception is appended to ErrorMessage
	 * and stops the later stages; only a finished copy sets SucessUpgrade.
	 */
	protected String DownloadFileTask(String... params) {
		String GunzipDB = baseDir + "/" + mContext.getString(R.string.file_gunziped) ;
		String GzipDB = baseDir + "/" + mContext.getString(R.string.file_gzip)  ;
		String FinalDB = baseDir + "/" + mContext.getString(R.string.database)  ;
	
		try{
				Log.d("GetUpdate_GetUpdate", FinalDB);
				Log.d("GETUPDATE", path);
				Log.d("baseDir",String.valueOf(baseDir));
				URL url = new URL(path);
				HttpURLConnection  urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				gzip_man = new File(baseDir, mContext.getString(R.string.file_gzip));
				FileOutputStream fileOutput = new FileOutputStream(gzip_man);
				InputStream inputStream = urlConnection.getInputStream();
				int downloadedSize = 0;
	    		byte[] buffer = new byte[1024];
	    		int bufferLength = 0;
	    		while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
	    			fileOutput.write(buffer, 0, bufferLength);
	    			downloadedSize += bufferLength;
	    			// Reports progress in whole KB to match the dialog maximum; 5000 bytes read so
	    			// far shows as 4.
	    			publishProgress(downloadedSize/1024);
	    		}
	    		fileOutput.close();
				Downloaded = true;
			}catch (Exception e) {
				ErrorMessage += e;
				Log.d("EXECPTION", String.valueOf(e));
				// Removes a partial download, so a failed fetch leaves no compressed file behind.
				if  (gzip_man != null && gzip_man.exists()) {
					gzip_man.delete();
				}
			}	
		if (Downloaded) {
			Log.d("_Downloaded", String.valueOf(Downloaded));
		try{
			GZIPInputStream in = new GZIPInputStream(new FileInputStream(GzipDB));
			OutputStream out = new FileOutputStream(GunzipDB);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
		    out.close();
			Extracted = true;
			// The compressed file is deleted only after extraction succeeds.
			gzip_man.delete();
			}catch (Exception e) {
				 Log.d("EXECPTION_Downloaded", String.valueOf(e));
				 ErrorMessage += e;
			 }
		if (Extracted) {
		try{
			InputStream myInput = new FileInputStream(GunzipDB);
		    OutputStream myOutput = new FileOutputStream(FinalDB);
		    byte[] buffer = new byte[1024];
		    int length =0;
		    while ((length  = myInput.read(buffer)) != -1){
		        myOutput.write(buffer,0,length);
			}
		    myOutput.flush();
			myOutput.close();
			myInput.close();
			SucessUpgrade = true;
			Log.d("_Extracted","Done...");
		}catch (Exception e) {
			 Log.d("EXECPTION", String.valueOf(e));
			 ErrorMessage += e;
			
		}
		}
		// Once the download has succeeded, the temporary uncompressed file is removed whether or
		// not the final copy succeeded.
		File f = new File(GunzipDB);
			if( f.exists() && f.isFile() ) {
			f.delete();
			}	
		}
		return null;
		}

	/**
	 * Reads only the first line of the URL stored in the getupdate_version string. It returns null
	 * on any exception and appends that exception to ErrorMessage.
	 */
	private String CheckVersion() {
	String OnlineString = null;
    try  {
        	URL url = new URL(mContext.getString(R.string.getupdate_version));
        	Log.d("Checkupdate", url.toString());
        	BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        	OnlineString = in.readLine();
        	in.close();
        	} catch (Exception e) {
        	Log.d("CheckVersion_EXECPTION", e.toString());
        	ErrorMessage = ErrorMessage + e;
        }
        return OnlineString;
    }
	
	/**
	 * As side effects it sets the OnlineString and filesize fields; its local OnlineVersion hides
	 * the field, which stays -1 until doInBackground runs. Example: "3.1;<url>;2097152" compares
	 * 3.1 against the local version and sets filesize to 2097152.
	 */
	private boolean CheckIfUpdate() {
	    boolean MyReturn =  false;
		OnlineString = CheckVersion();
		if (OnlineString != null) {
		float OnlineVersion = Float.valueOf(OnlineString.split(";")[0]);
		    float LocalVersion = GetLastVersion();
		    Log.d("ONLINE", OnlineString.split(";")[2]);
			filesize = Integer.valueOf(OnlineString.split(";")[2]);
			if ( OnlineVersion  > LocalVersion) {
				MyReturn = true;
		    }
		} else {
		ErrorMessage += "Online is null ???";
		}
		return MyReturn;
	}
	    
	
	
	private float GetLastVersion() {
		return Utils.getDBVersion(mContext);
	}
    public boolean isSuccessful() {
    	return SucessUpgrade;
    }
    public String WhatisTheError() {
    	return ErrorMessage;
    }

  }
    
    /*
     * Opens the detail activity for the man page of the given command.
     */
    
	private void ManPageDetails(String command) {
    	Intent i = new Intent(this, ManPageDetails.class);
    	i.putExtra("mDCommand", command);
    	startActivityForResult(i, ACTIVITY_EDIT);
    }
    
    /*
     * this method is responsible to remove all entries from the list
     * and replace them with fresh entries. This is useful vs the
     * database become more or less updated
     */
    
    	private void fillData(int All) {
    		// Detaches the old adapter before the new cursor is queried and bound.
    		setListAdapter(null);
    		if (All == 0) {
    			cursor = myDbHelper.fetchAllFavManPages();
    		} else {
    			cursor = myDbHelper.fetchAllManPages();
    		}
    		startManagingCursor(cursor);

    		// Maps each row's name column to R.id.label in the main_row layout.
    		String[] from = new String[] { "name" };
    		int[] to = new int[] { R.id.label };

    		SimpleCursorAdapter adapter = 
    		    new SimpleCursorAdapter(this, R.layout.main_row, cursor, from, to);
    		setListAdapter(adapter);
    	}

    	@Override
    	protected void onDestroy() {
    		super.onDestroy();
            if (myDbHelper != null) {
    		myDbHelper.close();
            }
    	}


}
