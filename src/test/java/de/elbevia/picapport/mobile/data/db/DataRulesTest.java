/*
 * Checks the SQLite servers table under Robolectric. One test compares the schema a fresh database
 * gets with the one an old version-1 file is upgraded to. Another shows that reopening the table
 * keeps only the first of entries whose URLs differ just in path. A third covers how created
 * entries, deletion and equality rely on row ids.
 */
package de.elbevia.picapport.mobile.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Name, type, not-null and default of each column, in table order. */
    private List<String> columns() {
        // Opening the writable database runs the helper's create or upgrade, whichever the file on
        // disk needs.
        DatabaseHelper helper = new DatabaseHelper(app);
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = helper.getWritableDatabase().rawQuery("PRAGMA table_info(servers)", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(1) + " " + cursor.getString(2).toLowerCase() + " "
                        + cursor.getInt(3) + " " + String.valueOf(cursor.getString(4)).toLowerCase());
            }
        }
        // Whether the file was created or upgraded, the helper must end at version 7.
        assertEquals(7, helper.getWritableDatabase().getVersion());
        helper.close();
        return columns;
    }

    @Test
    public void versionOneFileUpgradesToTheColumnsAndDefaultsOfANewOne() {
        List<String> created = columns();
        assertEquals(10, created.size());
        // Deleting the file makes the next open find the hand-built version-1 file instead.
        app.deleteDatabase(DatabaseHelper.DATABASE_NAME);

        // Builds the version-1 table of three columns at the helper's path, so the helper's next
        // open must upgrade it from 1 to 7.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
        v1.execSQL("create table servers(_id integer primary key autoincrement, url text not null, name text )");
        v1.setVersion(1);
        v1.close();

        // Names, types, null rules, defaults and order must all match the fresh table.
        assertEquals(created, columns());
    }

    @Test
    public void openingTheTableDropsLaterEntriesWithTheSameUrl() {
        ServersTable table = new ServersTable(app);
        table.open();
        table.createServerObj(new ServerObj("http://photos.test:8080/picapport", "First"));
        table.createServerObj(new ServerObj("http://photos.test:8080/other", "Second"));
        table.createServerObj(new ServerObj("http://photos.test:9090/picapport", "Third"));
        table.close();

        table = new ServersTable(app);
        table.open();
        List<ServerObj> servers = table.getAllServers();
        table.close();
        // Of the two 8080 entries, only the first created remains, while the 9090 entry is
        // untouched.
        assertEquals(2, servers.size());
        assertEquals("First", servers.get(0).getName());
        assertEquals("Third", servers.get(1).getName());
    }

    @Test
    public void createdEntryCarriesItsRowSoItsOwnRowIsTheOneDeleted() {
        ServersTable table = new ServersTable(app);
        table.open();
        ServerObj first = new ServerObj("http://photos.test:8080", "Home");
        ServerObj second = new ServerObj("http://photos.test:9090", "Home");
        // A successful insert returns true and sets the object's id to its new row, which
        // getServerById finds with the same token.
        assertTrue(table.createServerObj(first));
        assertTrue(table.createServerObj(second));
        assertEquals(second.getToken(), table.getServerById(second.getId()).getToken());
        // An entry without a URL is refused with false.
        assertFalse(table.createServerObj(new ServerObj(null, "No url")));

        // Both entries carry the name "Home", so deletion must go by the second entry's row id and
        // leave the first.
        table.deleteServerObj(second);
        List<ServerObj> left = table.getAllServers();
        table.close();
        assertEquals(1, left.size());
        assertEquals(first.getId(), left.get(0).getId());
        // Equality and hashing go by id alone here: an object with the first entry's id but
        // another URL collapses with the stored row, giving a set of size 1.
        assertEquals(1, new HashSet<>(List.of(left.get(0), new ServerObj(first.getId(), "http://moved.test", "Home"))).size());
    }
}
