/*
 * Main screen: a navigation drawer plus one container that shows either a web view fragment for a
 * server URL or the server-management, settings or info fragment. onCreate applies the stored
 * display preferences (fullscreen, orientation, keep screen on) and schedules the background
 * alarm. On first use it also shows a two-step wizard and adds a demo server entry and opens it.
 * The drawer callbacks swap the container fragment, and currentURL remembers which server URL is
 * loaded so that reselecting it does not reload. On destroy, cookies are synced and servers not
 * marked stay-logged-in are logged off.
 */
package de.elbevia.picapport.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.elbevia.picapport.mobile.customview.FontScaler;
import de.elbevia.picapport.mobile.customview.Fullscreen;
import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;
import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;
import de.elbevia.picapport.mobile.fragments.info.InfoFragment;
import de.elbevia.picapport.mobile.fragments.manageservers.ManageServersFragment;
import de.elbevia.picapport.mobile.fragments.navigationdrawer.NavigationDrawerFragment;
import de.elbevia.picapport.mobile.fragments.picapportweb.PicApportWebFragment;
import de.elbevia.picapport.mobile.fragments.settings.SettingsFragment;

import java.util.List;

public class MainNavigationDrawerActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        ManageServersFragment.OnFragmentInteractionListener,
        PicApportWebFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        InfoFragment.OnFragmentInteractionListener {

    private static final String TAG = MainNavigationDrawerActivity.class.getSimpleName();

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private RelativeLayout rl_wizard_left_menu;
    private RelativeLayout rl_wizard_system_bar;

    /**
     * URL currently loaded in the web fragment; null while a non-web fragment is shown, so the
     * next server selection always loads.
     */
    private String currentURL;

    /**
     * Assigned only on the first-use path of onCreate; onDestroy creates it when still null.
     */
    private ServersTable serversTable;

    String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    /**
     * Request code passed to requestPermissions and matched as case 200 in
     * onRequestPermissionsResult.
     */
    int permsRequestCode = 200;

    private static final String PICAPPORT_DEMO_URL = "https://onlinedemo.example/demo";
    private static final String PICAPPORT_DEMO_NAME = "PicApport online demo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FontScaler.capFontScale(this, getResources().getConfiguration());

        // Android requires window features to be requested before setContentView, and here it is
        // also done before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation_drawer);

        // Scheduling with the same PendingIntent replaces any earlier alarm, so recreating the
        // activity does not stack alarms.
        BackgroundAlarmRunner alarm = new BackgroundAlarmRunner();
        alarm.SetAlarm(MainNavigationDrawerActivity.this);

        final MainNavigationDrawerActivity ctx = this;

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout));

        rl_wizard_left_menu = findViewById(R.id.rl_wizard_leftmenu);
        rl_wizard_system_bar = findViewById(R.id.rl_wizard_system_bar);
        Button btn_wizard_leftmenu_ok = findViewById(R.id.button_wizard_leftmenu_ok);
        Button btn_wizard_system_bar_ok = findViewById(R.id.button_wizard_system_bar_ok);
        final SharedPreference sharedPreference = new SharedPreference();

        // The fullscreen setting is honoured only from KitKat on; on older versions it is reset to
        // auto.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if( sharedPreference.readString(this, SharedPreference.KEY_FULLSCREEN, SharedPreference.VALUE_FULLSCREEN_AUTO).equals(SharedPreference.VALUE_FULLSCREEN_ALWAYS) ) {
                Fullscreen.hideSystemUI(this);
            }
        } else {
            sharedPreference.writeString(this, SharedPreference.KEY_FULLSCREEN, SharedPreference.VALUE_FULLSCREEN_AUTO);
        }

        // Orientation defaults to dynamic (sensor); any unrecognised stored value is also treated
        // as sensor.
        switch( sharedPreference.readString(this, SharedPreference.KEY_SCREEN_ORIENTATION, SharedPreference.VALUE_SCREEN_ORIENTATION_DYNAMIC) ) {
            case SharedPreference.VALUE_SCREEN_ORIENTATION_VERTICAL:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case SharedPreference.VALUE_SCREEN_ORIENTATION_HORIZONTAL:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case SharedPreference.VALUE_SCREEN_ORIENTATION_DYNAMIC:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }

        // Defaults to true, and the value is written back so the default becomes a stored setting.
        if( sharedPreference.readBool(this, SharedPreference.KEY_SCREEN_STAY_ACTIVE, true) ) {
            sharedPreference.writeBool(this, SharedPreference.KEY_SCREEN_STAY_ACTIVE, true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            sharedPreference.writeBool(this, SharedPreference.KEY_SCREEN_STAY_ACTIVE, sharedPreference.readBool(this, SharedPreference.KEY_SCREEN_STAY_ACTIVE, true));
        }

        // First use: the system-bar wizard step is shown first, and the left-menu step follows
        // when its OK button is pressed.
        if( sharedPreference.readBool(this, SharedPreference.KEY_FIRST_USE, true) ) {
            rl_wizard_system_bar.setVisibility(View.VISIBLE);
            ServerObj serverObj = null;
            serversTable = new ServersTable(this);
            serversTable.open();
            // The demo entry is added only if its URL is not stored yet; otherwise serverObj stays
            // null and nothing is opened.
            if( !serversTable.existsUrl(PICAPPORT_DEMO_URL) ) {
                Log.d(TAG, "demo does not exist");
                serverObj = new ServerObj(PICAPPORT_DEMO_URL, PICAPPORT_DEMO_NAME);
                serversTable.createServerObj(serverObj);
                // The entry to open is taken as the first one returned by getAllServers, which
                // gives a row carrying its stored id.
                List<ServerObj> servers = serversTable.getAllServers();
                if( servers.size() > 0 ) {
                    serverObj = servers.get(0);
                    Log.d(TAG, "demo url: " + serverObj.getUrl());
                } else {
                    Log.d(TAG, "size<1");
                }
            } else {
                Log.d(TAG, "demo does exist");
            }
            serversTable.close();
            if( serverObj != null ) {
                // currentURL is still null here, so this loads the server even with refresh false.
                onNavigationDrawerItemSelected(serverObj.getUrl(), serverObj.getId(), false);
            } else {
                Log.d(TAG, "serverobj == null");
            }
        } else {
            rl_wizard_left_menu.setVisibility(View.GONE);
            rl_wizard_system_bar.setVisibility(View.GONE);
        }
        // The first-use flag is cleared only by this second wizard step (or by removeWizard), so
        // leaving after step one shows the wizard again next time.
        btn_wizard_leftmenu_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_wizard_left_menu.setVisibility(View.GONE);
                sharedPreference.writeBool(ctx, SharedPreference.KEY_FIRST_USE, false);
            }
        });

        btn_wizard_system_bar_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_wizard_system_bar.setVisibility(View.GONE);
                rl_wizard_left_menu.setVisibility(View.VISIBLE);
            }
        });

        // Runtime permission requests apply only on API level 23 and above.
        if (shouldAskPermission()) {
            requestPermissions(perms, permsRequestCode);
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Shared single or multiple images are recognised here but only logged.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Log.d(TAG, "HANDLE image");
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Log.d(TAG, "HANDLE multiple images");
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // serversTable is null when onCreate did not take the first-use path.
        if(serversTable == null) {
            serversTable = new ServersTable(this);
        }
        // Flushes WebView cookies to persistent storage before the activity goes away.
        CookieManager.getInstance();
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
        serversTable.open();
        List<ServerObj> serverlist = serversTable.getAllServers();
        for(ServerObj serverObj : serverlist) {
            Log.d(TAG, "logoff " + serverObj.getName());
            // For servers without "stay logged in", stored credentials are deleted and the server
            // session is closed, unless the activity is only recreated for a configuration change.
            if(!serverObj.getStayloggedin() && !isChangingConfigurations()) {
                serversTable.deleteCredentialsFromServerObj(serverObj);
                ServletConnector sc = ServletConnector.getInstance(this);
                sc.sendCloseSessionRequest(serverObj);
            }
        }
        serversTable.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // The tag "webview" is the one given when a server page is committed in
        // onNavigationDrawerItemSelected.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("webview");
        if (fragment instanceof PicApportWebFragment) {
            PicApportWebFragment webFragment = (PicApportWebFragment) fragment;
            boolean rv = webFragment.goBack();
            webFragment.invalidateWebView();
            // goBack returning false means the web view had no page to go back to, so back falls
            // through to the drawer handling.
            if (!rv) {
                onBackPressedDrawerAction();
            }
        } else {
            onBackPressedDrawerAction();
        }
    }

    private void hideSystemUI() {
        Fullscreen.hideSystemUI(this);
    }

    /**
     * The first back press at the top level opens the drawer; a press with the drawer already open
     * performs the default back action.
     */
    private void onBackPressedDrawerAction() {
        Log.d(TAG, "onBackPressedDrawerAction()");
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.openDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(final String url, long id, boolean refresh) {
        Log.d(TAG, "onNavigationDrawerItemSelected()");

        // On refresh, every web fragment is blanked and its cache cleared. This is posted to the
        // web view's thread before the fragment is replaced.
        if( refresh ) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PicApportWebFragment) {
                    final WebView mWebView = ((PicApportWebFragment) fragment).mWebView;
                    if( mWebView != null ) {
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("about:blank");
                                mWebView.clearCache(true);
                            }
                        });
                    }
                }
            }
        }

        // Reload happens only for a different URL or an explicit refresh. For example, selecting
        // the same server twice with refresh false does nothing.
        if (!url.equals(currentURL) || refresh) {
            currentURL = url;
            removeAllFragments();
            PicApportWebFragment fragment = PicApportWebFragment.newInstance(url, id);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, "webview").commit();
        }
    }

    @Override
    public void onNavigationDrawerShowManageServers(ManageServersFragment fragment) {
        removeAllFragments();
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.replace(R.id.container, fragment);
        fTransaction.commit();
        // Clearing currentURL makes the next server selection reload even if it is the URL that
        // was shown before.
        currentURL = null;

    }

    @Override
    public void onNavigationDrawerShowSettings(SettingsFragment fragment) {
        removeAllFragments();
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.replace(R.id.container, fragment);
        fTransaction.commit();
        // Same as for server management: the next server selection reloads.
        currentURL = null;
    }

    @Override
    public void onNavigationDrawerShowInfo(InfoFragment fragment) {
        removeAllFragments();
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.replace(R.id.container, fragment);
        fTransaction.commit();
        // Same as for server management: the next server selection reloads.
        currentURL = null;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        //do nothing
    }

    @Override
    public void onNavigationDrawerExit() {
        // Leaving goes through a confirmation dialog instead of finishing directly.
        showExitAppDialog();
    }

    @Override
    public void removeWizard() {
        SharedPreference sharedPreference = new SharedPreference();
        if( rl_wizard_left_menu.getVisibility() != View.GONE ) {
            rl_wizard_left_menu.setVisibility(View.GONE);
            sharedPreference.writeBool(MainNavigationDrawerActivity.this, SharedPreference.KEY_FIRST_USE, false);
        }

    }

    private void showExitAppDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.exit_picapport));
        builder.setMessage(getResources().getString(R.string.exit_picapport_msg));
        builder.setPositiveButton(getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing the activity leads to onDestroy, which logs off servers that
                        // are not kept logged in.
                        finish();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void removeAllFragments() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
        }
    }

    private boolean shouldAskPermission(){
        // True from API 23 (Marshmallow) on, where dangerous permissions are granted at runtime.
        return(Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        // Only request code 200, the one used in onCreate, is matched.
        switch(permsRequestCode){
            case 200:
                if(grantResults.length>=1) {
                    boolean writeAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean readAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }
                break;
        }
    }

}
