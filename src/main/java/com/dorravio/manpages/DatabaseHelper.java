/*
 * Keeps one SQLite database file at the root of external storage, seeds it on first run by copying
 * the bundled asset "basic.db", and then serves queries and favourite updates on its "manpage"
 * table. Callers must call createDataBase and then openDataBase before any fetch or update method,
 * because those all use myDataBase, which stays null until openDataBase runs. The file is opened
 * directly from DB_PATH + DB_NAME rather than through the helper's own open calls. onCreate and
 * onUpgrade are empty, so the schema and rows come entirely from the copied file.
 */
package com.dorravio.manpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Ends with a slash so that DB_PATH + DB_NAME forms a full file path.
         */
        private static String DB_PATH = Environment
                .getExternalStorageDirectory().getAbsolutePath()+"/";
        private static String DB_NAME = "MANDB.db";
        private SQLiteDatabase myDataBase;
        private final Context myContext;
        
        
        
        public DatabaseHelper(Context context) {
                super(context, DB_NAME, null, 1);
                this.myContext = context;
        }

        /**
         * Copies only when the file cannot be opened, so an existing file, even an older one, is
         * left untouched. mkdir failures are swallowed; a missing directory then surfaces as an
         * IOException from copyDataBase.
         */
        public void createDataBase() throws IOException {
                boolean dbExist = checkDataBase();

                if (!dbExist) {
                        try {
                            File f = new File(DB_PATH);
                            f.mkdir();
                        } catch (Exception e) {
                        }
                        // The base helper was given only the bare name, so this opens or creates a
                        // database under DB_NAME in the app's own database directory, not at
                        // DB_PATH.
                        this.getReadableDatabase();
                        copyDataBase();
                }
        }

        /**
         * Any exception while opening read-only, such as a missing file or one that is not a
         * database, counts as absent. A successful handle is closed at once, so only the boolean
         * result is kept.
         */
        private boolean checkDataBase() {
            SQLiteDatabase checkDB = null;
            try {
                checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                        SQLiteDatabase.OPEN_READONLY);
            }catch (Exception e) {

            }

        if (checkDB != null) {
               checkDB.close();
        }
        return checkDB != null;
        }

        /**
         * Streams the asset in 1 KB chunks into DB_PATH + DB_NAME and overwrites any file already
         * there. read returns -1 at the end of the asset, which ends the loop.
         */
        public void copyDataBase() throws IOException {
                String outFileName = DB_PATH + DB_NAME;
                try {
                    InputStream myInput = myContext.getAssets().open("basic.db");
                	OutputStream myOutput = new FileOutputStream(outFileName);
                	byte[] buffer = new byte[1024];
                	int length =0;
                	
                	while ((length  = myInput.read(buffer)) != -1){
                        myOutput.write(buffer,0,length);
                	}
                	
                	
                	myOutput.flush();
                	myOutput.close();
                	myInput.close();
                } catch (Exception e) {
                        // A partial copy would pass for the installed database on the next start.
                        new File(outFileName).delete();
                        throw e;
                }
        }

        /**
         * Throws SQLException if the file is missing. ManPagesOverview calls this again after a
         * successful update, so later queries read the replaced file.
         */
        public void openDataBase() throws SQLException {
         myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
         SQLiteDatabase.OPEN_READWRITE);
        }

        @Override
        public synchronized void close() {

                if (myDataBase != null)
                        myDataBase.close();
                super.close();

        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    		
		    		

        
        /**
         * Both list queries return _id, which SimpleCursorAdapter requires, and name, and they
         * sort by command. The favourites filter keeps only rows whose fav is exactly 1; rows
         * holding 0 or NULL are left out.
         */
        public Cursor fetchAllFavManPages() {
           return myDataBase.query("manpage", new String[] { "_id", "name" }, "fav = 1", null, null, null, "command");
        }
        
        public Cursor fetchAllManPages(){
        	return myDataBase.query("manpage", new String[] { "_id", "name" }, null, null, null, null, "command");
        }

        /**
         * Sizes the array from getCount and fills it in command order. An empty table gives a
         * zero-length array, not null, and the cursor is closed before the strings are returned.
         */
        public String[] fetchAutoComplete(){

           Cursor cursor = myDataBase.query("manpage", new String[] { "_id", "command" }, null, null, null, null, "command");
           String[] autocomplete_command;
           if(cursor.getCount() > 0  ) {
        	   autocomplete_command = new String[cursor.getCount()];
               int i =0 ;
        	   while (cursor.moveToNext()){
        		   autocomplete_command[i] = cursor.getString(cursor.getColumnIndex("command"));
                   i++;
        	   }
           } else {
        	   autocomplete_command = new String[0];
           }
           cursor.close();
           return autocomplete_command;
        }
        

        
        
        /**
         * i chooses the lookup: 0 matches _id, with the id written straight into the clause; any
         * other value matches command through a bound argument. The cursor is moved to its first
         * row so callers can read columns at once.
         */
        public Cursor fetchOne(Long mRowId, String command, int i) throws SQLException {
            Cursor mCursor;
            if (i == 0 ) {
                mCursor = myDataBase.query("manpage", new String[]{"_id",
                        "command", "name", "description", "fav"}, "_id =" + mRowId, null,
                        null, null, null);
            }else {
                mCursor = myDataBase.query("manpage", new String[]{"_id",
                        "command", "name", "description", "fav"}, "command = ?", new String[]{String.valueOf(command)},
                        null, null, null);
            }

            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;
        }
        
        private ContentValues createContentValues(long fav) {
            ContentValues values = new ContentValues();
            values.put("fav", fav);
            return values;
        }

        /**
         * Writes fav as 1 or 0. For example, UpdateFav(0, "ls", true) sets fav = 1 on every row
         * whose command is "ls".
         */
        public void UpdateFav(long rowId,String command, Boolean Add ) {
        	Integer fav;
        	if (Add){
        		fav = 1;
        	} else {
        		fav = 0;
        	}
            Log.d("UpdateFav", String.valueOf(fav));
            ContentValues values = createContentValues(fav);

            // A rowId of 0 means no id is known. ManPageDetails sends 0 when it was opened by
            // command, because Bundle.getLong returns 0 for an absent "rowid".
            if (rowId == 0L) {
                myDataBase.update("manpage", values, "command = ?", new String[]{String.valueOf(command)});
            }else {
                myDataBase.update("manpage", values, "_id =" + rowId, null);
            }

        }


  
}
