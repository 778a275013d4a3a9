package de.elbevia.picapport.mobile.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.elbevia.picapport.mobile.data.DeviceProperties;

/**
 * A database helper class.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final String TAG = DatabaseHelper.class.getSimpleName();

    private final Context context;
    public static final String TABLE_SERVERS = "servers";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_NAME = "name";

    public static final String COLUMN_DEVICE     = "device";
    public static final String COLUMN_TOKEN      = "token";

    public static final String COLUMN_KEYPAIR = "keypair";

    public static final String COLUMN_USER_ID = "user_id";        //added in db version 4
    public static final String COLUMN_STAYLOGGEDIN = "stayloggedin";//added in db version 5
    public static final String COLUMN_SERVER_VERSION = "server_version"; //added in db version 6
    public static final String COLUMN_URL_PATH = "url_path"; //added in db version 7

    /**
     * Schema as of version 1. The ALTER statements in onUpgrade build on this layout step by step,
     * so each later create statement is the table that chain yields.
     */
    private static final String DATABASE_CREATE_v1 =
                "create table "+ TABLE_SERVERS +
                "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_URL + " text not null, "
                    + COLUMN_NAME + " text )";


    private static final String DATABASE_CREATE_v2 =
            "create table "+ TABLE_SERVERS +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_URL + " text not null, "
                    + COLUMN_NAME + " text, "
                    + COLUMN_TOKEN + " text DEFAULT null, "
                    + COLUMN_DEVICE + " text not null DEFAULT '" + DatabaseHelper.android_id +"'" +" )";
    private static final String DATABASE_CREATE_v3 =
            "create table "+ TABLE_SERVERS +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_URL + " text not null, "
                    + COLUMN_NAME + " text, "
                    + COLUMN_TOKEN + " text DEFAULT null, "
                    + COLUMN_DEVICE + " text not null DEFAULT '" + DatabaseHelper.android_id +"',"
                    + COLUMN_KEYPAIR + " BLOB DEFAULT null" + " )" ;

    private static final String DATABASE_CREATE_v4 =
            "create table "+ TABLE_SERVERS +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_URL + " text not null, "
                    + COLUMN_NAME + " text, "
                    + COLUMN_TOKEN + " text DEFAULT null, "
                    + COLUMN_DEVICE + " text not null DEFAULT '" + DatabaseHelper.android_id +"',"
                    + COLUMN_KEYPAIR + " BLOB DEFAULT null ,"
                    + COLUMN_USER_ID + " text DEFAULT null  "
                            + ")" ;

    private static final String DATABASE_CREATE_v5 =
            "create table "+ TABLE_SERVERS +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_URL + " text not null, "
                    + COLUMN_NAME + " text, "
                    + COLUMN_TOKEN + " text DEFAULT null, "
                    + COLUMN_DEVICE + " text not null DEFAULT '" + DatabaseHelper.android_id +"',"
                    + COLUMN_KEYPAIR + " BLOB DEFAULT null ,"
                    + COLUMN_USER_ID + " text DEFAULT null ,"
                    + COLUMN_STAYLOGGEDIN + " integer DEFAULT 0 "
                    + ")" ;

    private static final String DATABASE_CREATE_v6 =
            "create table "+ TABLE_SERVERS +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_URL + " text not null, "
                    + COLUMN_NAME + " text, "
                    + COLUMN_TOKEN + " text DEFAULT null, "
                    + COLUMN_DEVICE + " text not null DEFAULT '" + DatabaseHelper.android_id +"',"
                    + COLUMN_KEYPAIR + " BLOB DEFAULT null ,"
                    + COLUMN_USER_ID + " text DEFAULT null ,"
                    + COLUMN_STAYLOGGEDIN + " integer DEFAULT 0 ,"
                    + COLUMN_SERVER_VERSION + " integer DEFAULT 0 "
                    + ")" ;

    /**
     * This is the only create statement onCreate runs, so its columns and defaults must match what
     * the upgrade chain leaves behind for a device upgraded from version 1. It is built when onCreate
     * runs, once the constructor has set android_id for the device column's default.
     */
    private static String createStatement() {
        return
            "create table "+ TABLE_SERVERS +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_URL + " text not null, "
                    + COLUMN_NAME + " text, "
                    + COLUMN_TOKEN + " text DEFAULT null, "
                    + COLUMN_DEVICE + " text not null DEFAULT '" + DatabaseHelper.android_id +"',"
                    + COLUMN_KEYPAIR + " BLOB DEFAULT null ,"
                    + COLUMN_USER_ID + " text DEFAULT null ,"
                    + COLUMN_STAYLOGGEDIN + " integer DEFAULT 0 ,"
                    + COLUMN_SERVER_VERSION + " integer DEFAULT 0 ,"
                    + COLUMN_URL_PATH + " text DEFAULT '/picapport' "
                    + ")" ;
    }



    // ------>> Version update description
    // Add a new version number in front of current active DATABASE_VERSION
    // Add the necessary changes in the SWITCH statement for onUpgrade()
    // e.g. ALTER TABLE
    // Do NOT forget to set the new DATABASE_VERSION at the end

    // 7 Version number for adding a url path column
    private static final int DB_VERSION_URL_PATH = 7;

    // 6 Version number for adding a serverversion column
    private static final int DB_VERSION_SERVER_VERSION = 6;

    // 5 Version number for adding a stayloggedin column
    private static final int DB_VERSION_STAYLOGGEDIN = 5;

    // 4 Version number for adding a userid column
    private static final int DB_VERSION_WITH_USER_ID = 4;

    // 3 Version number for adding key pair
    private static final int DB_VERSION_WITH_KEYPAIR = 3;

    // 2 Version number for adding device_id & token
    private static final int DB_VERSION_WITH_TOKEN = 2;

    // 1 Initial database version
    private static final int DB_VERSION_LAUNCH = 1;

    // 7 Database version.
    static final int DATABASE_VERSION = 7;

    static final String DATABASE_NAME = "pp_server.db";

    // ------ Version update end


    private static DatabaseHelper mInstance = null;

    /**
     * Static and shared by every instance; each constructor call overwrites it with the id from
     * DeviceProperties.
     */
    private static String android_id;

    protected String getAndroidId() {
        return android_id;
    }

    /**
     * Synchronized so two threads cannot both see a null instance and build two helpers. Only the
     * context of the first call is kept; later contexts are ignored until clearInstance runs.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        Log.d(DatabaseHelper.class.getSimpleName(), "getInstance");

        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }

        return mInstance;
    }

    /**
     * This only drops the reference and does not close the helper, so the next getInstance builds
     * a new helper against the same database file.
     */
    public static void clearInstance() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

    /**
     * Constructor takes and keeps a reference
     * of the passed context and reads the device's android id.
     *
     * @param context application's context
     */

    public DatabaseHelper(Context context) {

        // SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file on first
        // open, then calls onCreate for a new file or onUpgrade for an older one.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG, "DatabaseHelper()");
        this.context = context;
        // Overwrites the static android_id on every construction, not just the first.
        android_id = DeviceProperties.getInstance(context).getAndroid_id();

    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "onCreate");
        Log.i(TAG, "Creating database version "+DATABASE_VERSION);
        // new install with current db version
        database.execSQL(createStatement());
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        Log.d(TAG, "db oldVersion: " + oldVersion);
        Log.d(TAG, "db newVersion: " + newVersion);

        // Each case applies one step and then falls through into the next, so an old database
        // passes through every later step in order. For example, oldVersion 4 runs cases 4, 5 and
        // 6, adding stayloggedin, server_version and url_path. A value outside 1 to 7 matches no
        // case and changes nothing.
        switch (oldVersion) {

            case DatabaseHelper.DB_VERSION_LAUNCH:
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
                // If you need to add a column
                String strSql_UpdateToVersion2 = "ALTER TABLE "+ TABLE_SERVERS + " ADD COLUMN "+COLUMN_DEVICE+" TEXT not null DEFAULT '" + android_id + "'";
                String strSql_UpdateToVersion2a = "ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN "+ COLUMN_TOKEN +" TEXT DEFAULT NULL";
                // Token before device: the readers take columns by index in the create order.
                database.execSQL(strSql_UpdateToVersion2a);
                // Update existing table with new column
                database.execSQL(strSql_UpdateToVersion2);
                // Reassigning oldVersion only changes what the following log lines print; the
                // fall-through decides which steps run.
                oldVersion = DatabaseHelper.DB_VERSION_WITH_TOKEN;
                // no break here. proceed to next update
            case DatabaseHelper.DB_VERSION_WITH_TOKEN: {

                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
                // If you need to add a column
                String strSql_UpdateToVersion3 = "ALTER TABLE "+ TABLE_SERVERS + " ADD COLUMN "+ COLUMN_KEYPAIR +" BLOB DEFAULT NULL";
                // Update existing table with new column
                database.execSQL(strSql_UpdateToVersion3);
                oldVersion = DatabaseHelper.DB_VERSION_WITH_KEYPAIR;
            }

            case DatabaseHelper.DB_VERSION_WITH_KEYPAIR: {

                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
                // If you need to add a column
                String strSql_UpdateToVersion4 = "ALTER TABLE "+ TABLE_SERVERS + " ADD COLUMN "+ COLUMN_USER_ID +" TEXT DEFAULT NULL";
                // Update existing table with new column
                database.execSQL(strSql_UpdateToVersion4);
                oldVersion = DatabaseHelper.DB_VERSION_WITH_USER_ID;
            }

            case DatabaseHelper.DB_VERSION_WITH_USER_ID: {

                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + " ");
                // If you need to add a column
                String strSql_UpdateToVersion5 = "ALTER TABLE "+ TABLE_SERVERS + " ADD COLUMN "+ COLUMN_STAYLOGGEDIN +" INTEGER DEFAULT 0";
                // Update existing table with new column
                database.execSQL(strSql_UpdateToVersion5);
                oldVersion = DatabaseHelper.DB_VERSION_STAYLOGGEDIN;
            }
            case DatabaseHelper.DB_VERSION_STAYLOGGEDIN: {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

                String strSql_UpdateToVersion6 = "ALTER TABLE "+ TABLE_SERVERS + " ADD COLUMN "+ COLUMN_SERVER_VERSION +" INTEGER DEFAULT 0";
                // Update existing table with new column
                database.execSQL(strSql_UpdateToVersion6);
                oldVersion = DatabaseHelper.DB_VERSION_SERVER_VERSION;
                // no break here. proceed to next update
            }
            case DatabaseHelper.DB_VERSION_SERVER_VERSION: {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

                // The default '/picapport' matches DATABASE_CREATE_v7 and the url_path default in
                // ServerObj, so upgraded rows behave like newly created ones.
                String strSql_UpdateToVersion7 = "ALTER TABLE "+ TABLE_SERVERS + " ADD COLUMN "+ COLUMN_URL_PATH +" TEXT DEFAULT '/picapport'";
                // Update existing table with new column
                database.execSQL(strSql_UpdateToVersion7);
                oldVersion = DatabaseHelper.DB_VERSION_URL_PATH;
                // no break here. proceed to next update
            }
            // End of the chain. A step for a new version has to add its ALTER here and fall
            // through into a new final case that holds the break.
            case DatabaseHelper.DB_VERSION_URL_PATH: {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
                break;

            }

        }
    }


   @Override
   public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

       // The SQLiteOpenHelper default throws an SQLiteException, so opening a file with a higher
       // version than DATABASE_VERSION fails.
       super.onDowngrade(db, oldVersion, newVersion);
    }
}
