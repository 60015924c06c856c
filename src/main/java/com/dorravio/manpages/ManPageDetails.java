/*
 * Shows one man page's command, name and description, and lets the user toggle its favourite flag
 * or send it by email. onCreate opens its own DatabaseHelper and restores a row id or command from
 * saved state, and any intent extras then override those values. populateFields loads the row by
 * id when the id is at least 1, and by command otherwise. The favourite flag read there decides
 * which of the add or remove menu items is hidden, and both favourite actions write back through
 * UpdateFav with the same id and command pair. The helper is closed in onDestroy.
 */
package com.dorravio.manpages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

public class ManPageDetails extends Activity {
	private TextView mCommand;
	private TextView mName;
	private TextView mDescription;
	private Long mRowId;
	private String mDCommand;
	private DatabaseHelper myDbHelper;
	/**
	 * Stays false until populateFields reads a row, so with neither an id nor a command the add
	 * item remains visible.
	 */
	private boolean Isfav;
	
	
	@Override
	
	
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myDbHelper = new DatabaseHelper(this);
        // Only opens the database, so the file must already exist; ManPagesOverview runs
        // createDataBase before it can launch this activity.
        myDbHelper.openDataBase();
        setContentView(R.layout.detail_man);
        
        mCommand = (TextView) findViewById(R.id.command);
        mName = (TextView) findViewById(R.id.name);
        mDescription = (TextView) findViewById(R.id.description);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mRowId = null;
        mDCommand = null;
        
        Bundle extras = getIntent().getExtras();
        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getSerializable("rowid");
        mDCommand = (savedInstanceState == null) ? null :
            (String) savedInstanceState.getSerializable("mDCommand");
        
        // Extras win over saved state. When opened from the list, mRowId is set and getString
        // gives a null mDCommand. When opened by command, getLong gives 0 for the absent "rowid".
        if (extras != null ) {
        	mRowId = extras.getLong("rowid");
            mDCommand = extras.getString("mDCommand");
        }
        
        populateFields();
        
    }


	private void populateFields() {
        if ((mRowId != null || mDCommand != null )) {
            Cursor manPage;
            // Example: rowid 0 with command "ls" fails the >= 1 test, so fetchOne runs with i = 1
            // and looks the page up by command.
            if (mRowId != null && mRowId >= 1L ) {
            	manPage = myDbHelper.fetchOne(mRowId, null, 0);
            }else {
            	manPage = myDbHelper.fetchOne(null, mDCommand, 1);
            }

            // Lets the activity deactivate and close the cursor as its own lifecycle advances.
            startManagingCursor(manPage);
            mCommand.setText(manPage.getString(
    				manPage.getColumnIndexOrThrow("command")));
            mName.setText(manPage.getString(
    				manPage.getColumnIndexOrThrow("name")));
            mDescription.setText(manPage.getString(
    				manPage.getColumnIndexOrThrow("description")));

            // fav may be NULL in the table, so it is treated as "0"; only the exact string "1"
            // marks a favourite.
            String localFav = manPage.getString(
                    manPage.getColumnIndex("fav"));
            if (localFav == null) {
                localFav = "0";
            }

            if (localFav.equals("1") )   {
                Isfav = true;
            }else{
                Isfav = false;
            }
            
        }
    }


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.manpage_option, menu);
    	// Exactly one of addfav and remfav stays visible, chosen from the flag read in
    	// populateFields.
    	if (Isfav ) {
    		menu.findItem(R.id.addfav).setVisible(false);
    	}
    	else {
    		menu.findItem(R.id.remfav).setVisible(false);
    	}
    	return true;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.addfav:
    		AddFav();
    		break;
    	case R.id.remfav:
    		RemFav();
    		break;
    	case R.id.sendmail:
    		SendMail("");
    		break;
    	case R.id.problem:
    		SendMail(getString(R.string.support));
    		break;
    	}
    	return true;
	}


    /**
     * An empty recipient shares the page itself: the subject is the name, the body is the
     * description, and no EXTRA_EMAIL is set. A non-empty recipient builds an error report whose
     * subject carries the stored database version and the command, and whose body carries the
     * phone details.
     */
    private void SendMail(String to) {
        String subject;
        String body;
        if (to.isEmpty()) {
            subject =  mName.getText().toString();
            body = mDescription.getText().toString();
        }else{
            subject = "DB:" + Utils.getDBVersion(getApplicationContext())  + " - Error for " + mCommand.getText().toString() ;
            body = Utils.PhoneDetails(getApplicationContext()) + "\n\nPlease explain the error below \n";
        }
        Utils.ToastShort(this, R.string.email_prepare);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        if (!to.isEmpty()) {
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        startActivity(emailIntent);
    }


	private void RemFav() {
		Utils.ToastShort(this, R.string.remfromfav);
		// mRowId is unboxed to a long. After a launch by command it holds 0, so UpdateFav matches
		// on mDCommand instead.
		myDbHelper.UpdateFav(mRowId, mDCommand, false);
		
	}


	private void AddFav() {
		Utils.ToastShort(this, R.string.addedtofav);
		Log.d("Ttest", String.valueOf(mRowId));
    	myDbHelper.UpdateFav(mRowId,mDCommand, true);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myDbHelper.close();
	}

	
}
