/*
 * Collects device identity, app version and screen geometry once, in the constructor, and caches
 * them in one lazily created instance. Later calls return that instance whatever context they
 * pass. Screen size comes from the default display's metrics: pixels are divided by the density
 * dpi to get inches, then multiplied by 2.54 to get centimeters. The preference for the real
 * screen resolution is read at the same time, so later changes to it are not seen by this
 * instance.
 */
package de.elbevia.picapport.mobile.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;

public class DeviceProperties {

    private static final String TAG = "DeviceProperties";
    private static DeviceProperties instance;

    private String version = "";
    private String android_id;
    private String device_name;
    private String device_id;
    private int screenWidthInPixels;
    private int screenHeightInPixels;
    private int screenDensityDpi;
    private double screenWidthInCentimeters;
    private double screenHeightInCentimeters;
    private boolean useRealScreenResolution;

    private DeviceProperties(Context context) {
        // Model "M", device "D" and secure id "42" give device_name "M - D" and android_id "M - D
        // (42)".
        device_name = Build.MODEL + " - " + Build.DEVICE;
        device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        android_id = device_name + " (" + device_id + ")";


        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics may leave out areas taken by system decorations, so these pixel counts can be
        // smaller than the physical panel.
        display.getMetrics(metrics);
        screenWidthInPixels = metrics.widthPixels;
        screenHeightInPixels = metrics.heightPixels;
        Log.d(TAG, "wp:" + screenWidthInPixels);
        Log.d(TAG, "hp:" + screenHeightInPixels);

        // the scaled density is the value you get when you take into account the font scaling factor set by the user
        // (This value corresponds to dpi units in Android, but you should not use this value when specifying dpi units
        // but instead use the density value.)
        this.screenDensityDpi = metrics.densityDpi;
        Log.d(TAG, "screenDensityDpi:" + this.screenDensityDpi);
        Log.d(TAG, "scaledDensityDpi:" + metrics.scaledDensity);
        Log.d(TAG, "density:" + metrics.density);

        // densityDpi is the generalized density bucket, not the measured xdpi or ydpi, so these
        // sizes are estimates; 1080 px at 420 dpi gives about 2.57 in, or 6.53 cm.
        double widthInches = (double) screenWidthInPixels / (double) screenDensityDpi;
        double heightInches = (double) screenHeightInPixels / (double) screenDensityDpi;

        // Get diagonal in inches by Pythagorean theorem:
        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        // Centimeters = inches converted to cm
        this.screenWidthInCentimeters = widthInches * 2.54;
        this.screenHeightInCentimeters = heightInches * 2.54;
        Log.d(TAG, "widthInches:" + widthInches);
        Log.d(TAG, "heightInches:" + heightInches);
        Log.d(TAG, "screenWidthInCentimeters:" + this.screenWidthInCentimeters);
        Log.d(TAG, "screenHeightInCentimeters:" + this.screenHeightInCentimeters);
        // The diagonal is computed only for these log lines and is not stored.
        Log.d(TAG, "diagonalInches:" + diagonalInches);
        Log.d(TAG, "diagonalCentimeters:" + (diagonalInches * 2.54));

        SharedPreference shareprefs = new SharedPreference();
        // Defaults to false when the preference was never written.
        this.useRealScreenResolution = shareprefs.readBool(context, SharedPreference.KEY_USE_REAL_SCREEN_RESOLUTION, false);

        try {
            // If the package lookup fails, version stays the empty string it was initialized to.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static DeviceProperties getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceProperties(context);
        }
        return instance;
    }

    public String getVersion() {
        return version;
    }

    public String getAndroid_id() {
        return android_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getDevice_id() {
        return device_id;
    }

    public int getScreenWidthInPixels() {
        return screenWidthInPixels;
    }

    public int getScreenHeightInPixels() {
        return screenHeightInPixels;
    }

    public int getScreenDensityDpi() {
        return screenDensityDpi;
    }

    public double getScreenWidthInCentimeters() {
        return screenWidthInCentimeters;
    }

    public double getScreenHeightInCentimeters() {
        return screenHeightInCentimeters;
    }

    public boolean shouldUseRealScreenResolution() {
        return useRealScreenResolution;
    }
}
