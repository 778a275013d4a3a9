/*
 * Stores the app's servers in the SQLite servers table, one row per server, and maps rows to and
 * from ServerObj. Every method works through the database field, which open() sets from the
 * helper. The constructor opens it, removes rows that share a URL and closes it again, so callers
 * call open() before any other method and close() when done. New rows get a fresh key pair and a
 * generated token. Each update method rewrites name and url plus one group of fields. Reads copy
 * every column by position into a ServerObj.
 */
package de.elbevia.picapport.mobile.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.elbevia.picapport.mobile.crypt.CryptManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServersTable {

    private String TAG = getClass().getCanonicalName();

    // Database fields
    private SQLiteDatabase database;
    private final DatabaseHelper dbHelper;
    /**
     * Device id read once from the helper; createServerObj stores it in each new row and mixes it
     * into that row's token.
     */
    private String android_id;

    /**
     * cursorToServerObj reads columns by index 0 to 9 in this order, and the methods that read
     * SELECT * need the table's own column order to match.
     */
    private final String[] allColumns = { DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_URL,
            DatabaseHelper.COLUMN_NAME, DatabaseHelper.COLUMN_TOKEN, DatabaseHelper.COLUMN_DEVICE,
            DatabaseHelper.COLUMN_KEYPAIR, DatabaseHelper.COLUMN_USER_ID, DatabaseHelper.COLUMN_STAYLOGGEDIN,
            DatabaseHelper.COLUMN_SERVER_VERSION, DatabaseHelper.COLUMN_URL_PATH };

    /**
     * Supplies the key pair that createServerObj gives each new server.
     */
    private CryptManager cryptManager = new CryptManager();


    public ServersTable(Context context) {
        dbHelper = new DatabaseHelper(context);
        this.android_id = dbHelper.getAndroidId();

        open();

        // GET ALL SERVERS AND CHECK IF URLS ARE DUPLICATED
        List<ServerObj> servers = getAllServers();
        // The list is read once, before any delete. For two rows with the same URL listed as id 1
        // then id 2, the pass for id 1 deletes id 2. The pass for id 2 then finds a single row and
        // deletes nothing, so the first listed row per URL survives.
        for (ServerObj server : servers) {
            deleteDuplicatedUrls(server);
        }

        // The helper closes its database, but the database field still points to it, so later
        // calls need open() first.
        close();
    }

    /**
     * @return false, if database is still open.
     */
    public boolean isClosed() {
        return !this.database.isOpen();
    }

    public void open() {
        // getWritableDatabase creates or upgrades the database on first use, and after that
        // returns the helper's open instance.
        this.database = this.dbHelper.getWritableDatabase();
    }

    public void close() {
        this.dbHelper.close();
    }

    /**
     * Builds a token from random bytes followed by the given device id and url.
     */
    @SuppressWarnings("nls")
    protected String createToken(String device, String url) {
        SecureRandom sr = new SecureRandom();
        byte[] salt = new byte[20];
        sr.nextBytes(salt);
        // The result is the 20 random bytes in Arrays.toString form, such as "[5, -12, ..., 7]",
        // followed directly by both strings with no separator.
        String myToken = Arrays.toString(salt);
        myToken = myToken + device + url;

        Log.d(TAG, "token created");

        return myToken;
    }

    public boolean createServerObj(ServerObj srvObj) {

        // Any key pair already on srvObj is replaced, so each new row gets its own pair.
        srvObj.setKeyPair(cryptManager.generateKeyPair()); //GENERATE AND SET KEYPAIR

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_URL, srvObj.getUrl());
        values.put(DatabaseHelper.COLUMN_NAME, srvObj.getName());
        // The token is made here rather than taken from srvObj, and it reaches srvObj only through
        // the read-back below.
        values.put(DatabaseHelper.COLUMN_TOKEN, createToken(this.android_id, srvObj.getUrl()));
        values.put(DatabaseHelper.COLUMN_DEVICE, this.android_id);
        values.put(DatabaseHelper.COLUMN_KEYPAIR, srvObj.getKeyPairAsByteArray());
        values.put(DatabaseHelper.COLUMN_USER_ID, srvObj.getUserid());
        // Stored as 1 or 0, and the readers treat only 1 as true.
        values.put(DatabaseHelper.COLUMN_STAYLOGGEDIN, srvObj.getStayloggedin() ? 1 : 0);
        values.put(DatabaseHelper.COLUMN_SERVER_VERSION, srvObj.getServerVersion());
        values.put(DatabaseHelper.COLUMN_URL_PATH, srvObj.getUrlPath());

        long insertId = this.database.insert(DatabaseHelper.TABLE_SERVERS, null, values);
        // Reads the new row back by its id, so srvObj gets the values as they were stored.
        Cursor cursor = this.database.query(DatabaseHelper.TABLE_SERVERS, this.allColumns, DatabaseHelper.COLUMN_ID
                + " = " + insertId, null, null, null, null);

        // A failed insert (-1) reads back no row. Otherwise srvObj takes the row's id, token and device.
        boolean created = cursor.moveToFirst();
        if (created) {
            ServerObj row = cursorToServerObj(cursor);
            srvObj.setId(row.getId());
            srvObj.setToken(row.getToken());
            srvObj.setDevice(row.getDevice());
        }
        cursor.close();
        Log.d(TAG, "SERVER CREATED: " + srvObj.getName());

        return created;
    }

    /**
     * @param url
     * @return TRUE, if url is already in DATABASE.
     */
    public boolean existsUrl(String url) {

        String sql = "Select * from servers where url = ?";
        // String.valueOf turns a null url into the text "null", which is then matched as an
        // ordinary value.
        Cursor cursor = this.database.rawQuery(sql, new String[] { String.valueOf(url) });

        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }

    }

    /**
     * IF THE URL OF THE GIVEN SERVER EXISTS MORE THAN ONCE, DELETE ALL OTHER
     * SERVERS WITH THAT URL
     *
     * @param server
     * @return TRUE, if at least one server has been deleted.
     */
    public boolean deleteDuplicatedUrls(ServerObj server) {

        boolean deleted = false;

        String sql = "Select \"_id\" from servers where url = ?";
        Cursor cursor = this.database.rawQuery(sql, new String[] { String.valueOf(server.getUrl()) });

        // A count of one means there is no duplicate, so no row is read.
        if (cursor.getCount() > 1) {
            //EXISTING URL HAS BEEN FOUND MORE THAN ONCE
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // The row whose id equals the server's id is kept. If the server's id matches
                    // none of these rows, every row with the URL is deleted.
                    if (cursor.getLong(0) != server.getId()) {
                        deleteServerObj(cursor.getLong(0));
                        Log.d(TAG, "Server with id: [" + cursor.getLong(0) + "] deleted.");
                        deleted = true;
                    }

                    cursor.moveToNext();
                }
            }
        }
        
        cursor.close();

        return deleted;

    }

    public void deleteServerObj(long id) {
        this.database.delete(DatabaseHelper.TABLE_SERVERS, DatabaseHelper.COLUMN_ID + " = " + id, null);
    }

    public void deleteServerObj(ServerObj srv) {
        // Looks the row up by the server's id, since names need not be unique. A row with that id
        // must exist.
        Cursor cur = this.database.rawQuery("SELECT " + DatabaseHelper.COLUMN_ID + " FROM "
                + DatabaseHelper.TABLE_SERVERS + " WHERE " + DatabaseHelper.COLUMN_ID + " = ?",
                new String[] { String.valueOf(srv.getId()) });
        // If no row has the id, moveToFirst returns false and getLong(0) throws before the delete
        // runs.
        cur.moveToFirst();
        long id = cur.getLong(0);

        this.database.delete(DatabaseHelper.TABLE_SERVERS, DatabaseHelper.COLUMN_ID + " = " + id, null);
        cur.close();
    }

    public void deleteCredentialsFromServerObj(ServerObj srvObj) {

        ContentValues new_values = new ContentValues();

        // Only login data is cleared; url, name, device, version and path stay, so the server
        // remains listed.
        new_values.putNull(DatabaseHelper.COLUMN_TOKEN);
        new_values.putNull(DatabaseHelper.COLUMN_KEYPAIR);
        new_values.putNull(DatabaseHelper.COLUMN_USER_ID);
        new_values.put(DatabaseHelper.COLUMN_STAYLOGGEDIN, false);

        if(this.database == null){
            Log.d(TAG, "DATABASE == NULL");
        }

        // Rows are matched by id alone, and no other field of srvObj is read.
        this.database.update(DatabaseHelper.TABLE_SERVERS, new_values, "_id=" + srvObj.getId(), null);

    }

    public void updateServerObj(ServerObj server) {

        ContentValues new_values = new ContentValues();
        // Name, url and path are always written, so the object must hold their current values.
        new_values.put(DatabaseHelper.COLUMN_NAME, server.getName());
        new_values.put(DatabaseHelper.COLUMN_URL, server.getUrl());
        new_values.put(DatabaseHelper.COLUMN_URL_PATH, server.getUrlPath());

        // A null token, key pair or user id, or a version of 0, leaves the stored value as it is.
        // This method therefore never clears them; deleteCredentialsFromServerObj does that.
        if (server.getToken() != null) {
            Log.d(TAG, "update token");
            new_values.put(DatabaseHelper.COLUMN_TOKEN, server.getToken());
        }
        if (server.getKeyPair() != null) {
            new_values.put(DatabaseHelper.COLUMN_KEYPAIR, server.getKeyPairAsByteArray());
        }
        if (server.getUserid() != null) {
            new_values.put(DatabaseHelper.COLUMN_USER_ID, server.getUserid());
        }
        if (server.getServerVersion() != 0) {
            new_values.put(DatabaseHelper.COLUMN_SERVER_VERSION, server.getServerVersion());
        }

        // Always written, so a false here turns stay-logged-in off.
        new_values.put(DatabaseHelper.COLUMN_STAYLOGGEDIN, server.getStayloggedin());
        this.database.update(DatabaseHelper.TABLE_SERVERS, new_values,
                DatabaseHelper.COLUMN_ID + "=" + server.getId(), null);
    }

    public void updateServerUserId(ServerObj srv) {
        ContentValues new_values = new ContentValues();
        // Each single-field update also rewrites name and url from srv, so srv must carry their
        // current values or they are overwritten.
        new_values.put(DatabaseHelper.COLUMN_NAME, srv.getName());
        new_values.put(DatabaseHelper.COLUMN_URL, srv.getUrl());

        // With a null user id, only name and url are written.
        if (srv.getUserid() != null) {
            new_values.put(DatabaseHelper.COLUMN_USER_ID, srv.getUserid());
        }

        this.database.update(DatabaseHelper.TABLE_SERVERS, new_values,
                DatabaseHelper.COLUMN_ID + "=" + srv.getId(), null);
    }

    public void updateServerToken(ServerObj srv) {
        ContentValues new_values = new ContentValues();
        new_values.put(DatabaseHelper.COLUMN_NAME, srv.getName());
        new_values.put(DatabaseHelper.COLUMN_URL, srv.getUrl());
        if (srv.getToken() != null) {
            Log.d(TAG, "update token");
            new_values.put(DatabaseHelper.COLUMN_TOKEN, srv.getToken());
        }

        this.database.update(DatabaseHelper.TABLE_SERVERS, new_values,
                DatabaseHelper.COLUMN_ID + "=" + srv.getId(), null);
    }

    public void updateServerStayLoggedIn(ServerObj srv) {
        ContentValues new_values = new ContentValues();
        new_values.put(DatabaseHelper.COLUMN_NAME, srv.getName());
        new_values.put(DatabaseHelper.COLUMN_URL, srv.getUrl());
        new_values.put(DatabaseHelper.COLUMN_STAYLOGGEDIN, srv.getStayloggedin());

        this.database.update(DatabaseHelper.TABLE_SERVERS, new_values,
                DatabaseHelper.COLUMN_ID + "=" + srv.getId(), null);
    }

    public void updateServerVersion(ServerObj srv) {
        ContentValues new_values = new ContentValues();
        new_values.put(DatabaseHelper.COLUMN_NAME, srv.getName());
        new_values.put(DatabaseHelper.COLUMN_URL, srv.getUrl());


        // A version of 0 keeps the stored version, so the call then rewrites only name and url.
        if (srv.getServerVersion() != 0) {
            new_values.put(DatabaseHelper.COLUMN_SERVER_VERSION, srv.getServerVersion());
        }

        this.database.update(DatabaseHelper.TABLE_SERVERS, new_values,
                DatabaseHelper.COLUMN_ID + "=" + srv.getId(), null);
    }

    public ServerObj getServerByUrl(String url) {
        Cursor cursor = null;
        ServerObj srv = null;

        try {
            // "" + url makes a null url the text "null" rather than passing null as an argument.
            cursor = this.database.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_SERVERS
                    + " WHERE " + DatabaseHelper.COLUMN_URL + "=?", new String[] { "" + url });

            // if srv exists
            if (cursor.getCount() > 0) {
                // With several rows for the URL, only the first is returned. With none, srv stays
                // null.
                cursor.moveToFirst();

                srv = new ServerObj();
                // Columns are read by position from SELECT *, which relies on the table's columns
                // being in allColumns order.
                srv.setId(cursor.getLong(0));
                srv.setUrl(cursor.getString(1));
                srv.setName(cursor.getString(2));
                srv.setToken(cursor.getString(3));
                srv.setDevice(cursor.getString(4));
                srv.setKeyPair(cursor.getBlob(5));
                srv.setUserid(cursor.getString(6));
                srv.setStayloggedin((cursor.getInt(7) == 1));
                srv.setServerVersion(cursor.getInt(8));
                srv.setUrlPath(cursor.getString(9));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return srv;
    }

    @SuppressWarnings("nls")
    public ServerObj getServerByName(String name) {
        Cursor cursor = null;
        ServerObj srv = null;

        try {
            cursor = this.database.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_SERVERS
                    + " WHERE " + DatabaseHelper.COLUMN_NAME + "=?", new String[] { "" + name });

            // if srv exists
            if (cursor.getCount() > 0) {
                // Names need not be unique, so this returns the first row with the name, or null
                // if none has it.
                cursor.moveToFirst();

                srv = new ServerObj();
                srv.setId(cursor.getLong(0));
                srv.setUrl(cursor.getString(1));
                srv.setName(cursor.getString(2));
                srv.setToken(cursor.getString(3));
                srv.setDevice(cursor.getString(4));
                srv.setKeyPair(cursor.getBlob(5));
                srv.setUserid(cursor.getString(6));
                srv.setStayloggedin((cursor.getInt(7) == 1));
                srv.setServerVersion(cursor.getInt(8));
                srv.setUrlPath(cursor.getString(9));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return srv;
    }

    public ServerObj getServerById(long id) {
        Cursor cursor = null;
        ServerObj srv = null;

        try {
            cursor = this.database.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_SERVERS
                    + " WHERE " + DatabaseHelper.COLUMN_ID + "=?", new String[] { "" + id });

            // if srv exists
            if (cursor.getCount() > 0) {
                // No row with the id leaves srv null.
                cursor.moveToFirst();

                srv = new ServerObj();
                srv.setId(cursor.getLong(0));
                srv.setUrl(cursor.getString(1));
                srv.setName(cursor.getString(2));
                srv.setToken(cursor.getString(3));
                srv.setDevice(cursor.getString(4));
                srv.setKeyPair(cursor.getBlob(5));
                srv.setUserid(cursor.getString(6));
                srv.setStayloggedin((cursor.getInt(7) == 1));
                srv.setServerVersion(cursor.getInt(8));
                srv.setUrlPath(cursor.getString(9));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return srv;
    }

    public List<ServerObj> getAllServers() {
        List<ServerObj> srvs = new ArrayList<ServerObj>();

        Cursor cursor = null;

        try {
            // There is no ORDER BY, so the list comes in the order SQLite returns;
            // getAllServerCursor gives the sorted view.
            cursor = this.database.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_SERVERS, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ServerObj srv = new ServerObj();
                    srv.setId(cursor.getLong(0));
                    srv.setUrl(cursor.getString(1));
                    srv.setName(cursor.getString(2));
                    srv.setToken(cursor.getString(3));
                    srv.setDevice(cursor.getString(4));
                    srv.setKeyPair(cursor.getBlob(5));
                    srv.setUserid(cursor.getString(6));
                    srv.setStayloggedin((cursor.getInt(7) == 1));
                    srv.setServerVersion(cursor.getInt(8));
                    srv.setUrlPath(cursor.getString(9));

                    srvs.add(srv);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return srvs;
    }

    /**
     * @return a cursor with all servers sorted by name
     */
    public Cursor getAllServerCursor() {
        // Sorted by name with case ignored, so "alpha" comes before "Beta". The caller owns the
        // cursor, must close it, and can use it only while the database is open.
        return this.database.query(DatabaseHelper.TABLE_SERVERS, this.allColumns, null, null,
                null, null, DatabaseHelper.COLUMN_NAME + " COLLATE NOCASE");
    }

    /**
     * Expects the cursor to be on a row already, with columns in allColumns order.
     */
    private ServerObj cursorToServerObj(Cursor cursor) {
        ServerObj srv = new ServerObj();

        srv.setId(cursor.getLong(0));
        srv.setUrl(cursor.getString(1));
        srv.setName(cursor.getString(2));
        srv.setToken(cursor.getString(3));
        srv.setDevice(cursor.getString(4));
        srv.setKeyPair(cursor.getBlob(5));
        srv.setUserid(cursor.getString(6));
        srv.setStayloggedin((cursor.getInt(7) == 1));
        srv.setServerVersion(cursor.getInt(8));
        srv.setUrlPath(cursor.getString(9));

        return srv;
    }
}
