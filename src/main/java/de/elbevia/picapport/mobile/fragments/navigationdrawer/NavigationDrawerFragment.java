/*
 * Drives the left menu. The ServersTable is opened in onCreate and closed in onDestroy, and a
 * cursor adapter lists server names from it; the drawer listener installed by setUp swaps in a
 * fresh cursor on each opening. selectServer reads the tapped row's id and url, remembers the id
 * in shared preferences, closes the drawer and hands both to the activity's callbacks. The
 * callbacks are taken from the host in onAttach, and setUp must run after the activity's layout
 * exists, before the drawer is opened.
 */
package de.elbevia.picapport.mobile.fragments.navigationdrawer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import de.elbevia.picapport.mobile.R;
import de.elbevia.picapport.mobile.data.db.DatabaseHelper;
import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;
import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;
import de.elbevia.picapport.mobile.fragments.info.InfoFragment;
import de.elbevia.picapport.mobile.fragments.manageservers.ManageServersFragment;
import de.elbevia.picapport.mobile.fragments.settings.SettingsFragment;

/**
 * The left menu: the stored servers by name, then Manage servers, Settings, Info and Exit. The
 * server list is read again each time the drawer opens.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; every click handler here calls through it.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private SimpleCursorAdapter mServerAdapter;
    private ServersTable serversTable;
    private final SharedPreference sharedPreference = new SharedPreference();

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serversTable = new ServersTable(getActivity());
        serversTable.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        ListView serverList = rootView.findViewById(R.id.navigation_drawer_servers);
        // Flags 0 means the adapter never requeries by itself; its cursor is replaced in
        // onDrawerOpened and released in onDestroy.
        mServerAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1,
                serversTable.getAllServerCursor(), new String[]{DatabaseHelper.COLUMN_NAME}, new int[]{android.R.id.text1}, 0);
        serverList.setAdapter(mServerAdapter);
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A short tap opens the server without refresh.
                selectServer(position, false);
            }
        });
        // A long press loads the server again with refresh, which blanks and clears the web views.
        serverList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectServer(position, true);
                return true;
            }
        });

        // One listener serves all four menu entries; the drawer is closed first, then the clicked
        // view's id picks the callback.
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                switch (v.getId()) {
                    case R.id.navigation_drawer_manage_servers:
                        mCallbacks.onNavigationDrawerShowManageServers(ManageServersFragment.newInstance());
                        break;
                    case R.id.navigation_drawer_settings:
                        mCallbacks.onNavigationDrawerShowSettings(SettingsFragment.newInstance());
                        break;
                    case R.id.navigation_drawer_info:
                        mCallbacks.onNavigationDrawerShowInfo(InfoFragment.newInstance());
                        break;
                    // Only the four ids registered below get this listener, so this branch is
                    // reached only by the Exit entry.
                    default:
                        mCallbacks.onNavigationDrawerExit();
                        break;
                }
            }
        };
        for (int entry : new int[]{R.id.navigation_drawer_manage_servers, R.id.navigation_drawer_settings,
                R.id.navigation_drawer_info, R.id.navigation_drawer_exit}) {
            rootView.findViewById(entry).setOnClickListener(menuListener);
        }
        return rootView;
    }

    /**
     * Called by the activity once its layout is set. After the first use, the server picked last
     * is opened again if it still exists.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The drawer's child view that openDrawer, closeDrawer and isDrawerOpen act on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // changeCursor closes the previous cursor, and the new query shows servers added
                // or deleted since the last opening.
                mServerAdapter.changeCursor(serversTable.getAllServerCursor());
                mCallbacks.removeWizard();
            }
        });

        // KEY_FIRST_USE defaults to true when unset, so on a fresh install no server is reopened;
        // otherwise the stored id, or -1 if none, is looked up and a null result opens nothing.
        if (!sharedPreference.readBool(getActivity(), SharedPreference.KEY_FIRST_USE, true)) {
            ServerObj last = serversTable.getServerById(sharedPreference.readInt(getActivity(), SharedPreference.KEY_LAST_SELECTED, -1));
            if (last != null) {
                mCallbacks.onNavigationDrawerItemSelected(last.getUrl(), last.getId(), false);
            }
        }
    }

    public boolean isDrawerOpen() {
        // Before setUp the layout is null and the drawer counts as closed.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Unlike closeDrawer this has no null check, so it requires setUp to have run.
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    private void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    private void selectServer(int position, boolean refresh) {
        // For a cursor adapter, getItem moves the cursor to that position and returns it, so the
        // id and url below come from the tapped row.
        Cursor cursor = (Cursor) mServerAdapter.getItem(position);
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_ID));
        // The id is narrowed to int because the preference stores an int; setUp reads it back with
        // readInt.
        sharedPreference.writeInt(getActivity(), SharedPreference.KEY_LAST_SELECTED, (int) id);
        closeDrawer();
        mCallbacks.onNavigationDrawerItemSelected(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_URL)), id, refresh);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NavigationDrawerCallbacks) {
            mCallbacks = (NavigationDrawerCallbacks) context;
        } else {
            // Failing at attach makes a host without these callbacks break at once rather than at
            // the first tap.
            throw new RuntimeException(context.toString()
                    + " must implement NavigationDrawerCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the adapter's cursor before the table closes leaves no open query on it.
        mServerAdapter.changeCursor(null);
        serversTable.close();
    }

    /**
     * Must be implemented by the activity that holds this fragment.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(String url, long id, boolean refresh);

        void onNavigationDrawerShowManageServers(ManageServersFragment fragment);

        void onNavigationDrawerShowSettings(SettingsFragment fragment);

        void onNavigationDrawerShowInfo(InfoFragment fragment);

        void onNavigationDrawerExit();

        void removeWizard();
    }
}
