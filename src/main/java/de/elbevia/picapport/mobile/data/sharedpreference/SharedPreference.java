/*
 * Reads and writes string, boolean and int settings in one private preferences file, under the key
 * constants below. Each method takes a Context, looks the file up again and keeps it in
 * sharedPreferences, so any instance works and no setup call is needed. Writes use apply(). Reads
 * fall back to the given default when the key is missing or the lookup throws.
 */
package de.elbevia.picapport.mobile.data.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Shared Preference
 */
public class SharedPreference {
    /**
     * All keys share this one file, so each key string below must be distinct.
     */
    private static final String PREFS_NAME = "PICAPPORT_PREFS";
    /**
     * Only a cache of the last lookup. Each method assigns it before use, so its value between
     * calls does not matter.
     */
    private SharedPreferences sharedPreferences;

    public static final String KEY_LAST_SELECTED = "last_selected";
    public static final String KEY_OVERRIDE_FONT_SIZE = "layout.override_font_size";

    public static final String KEY_DREAM_SELECTED_SERVER_ID = "dream.server_id";
    public static final String KEY_DREAM_CHECKBOX_RATING = "dream.cb.rating";
    public static final String KEY_DREAM_QUERY_RATING = "dream.query.date_older";
    public static final String KEY_DREAM_CHECKBOX_NEWER = "dream.cb.newer";
    public static final String KEY_DREAM_QUERY_DATE_NEWER_YEAR = "dream.query.date_newer.year";
    public static final String KEY_DREAM_CHECKBOX_OLDER = "dream.cb.older";
    public static final String KEY_DREAM_QUERY_DATE_OLDER_YEAR = "dream.query.date_older.year";
    public static final String KEY_DREAM_CHECKBOX_ADVANCED_QUERY = "dream.cb.advanced";
    public static final String KEY_DREAM_ADVANCED_QUERY = "dream.query.advanced";
    public static final String KEY_DREAM_CHECKBOX_SHOW_ALL = "dream.cb.show_all";
    public static final String KEY_DREAM_SORTING = "dream.sorting";

    public static final String KEY_FULLSCREEN = "screen.fullscreen";
    /**
     * String values stored under KEY_FULLSCREEN.
     */
    public static final String VALUE_FULLSCREEN_ALWAYS = "always";
    public static final String VALUE_FULLSCREEN_AUTO = "auto";

    public static final String KEY_USE_REAL_SCREEN_RESOLUTION = "screen.use_real_resolution";
    public static final String KEY_SCREEN_STAY_ACTIVE = "screen.active";
    public static final String KEY_SCREEN_ORIENTATION = "screen.orientation";
    /**
     * String values stored under KEY_SCREEN_ORIENTATION.
     */
    public static final String VALUE_SCREEN_ORIENTATION_DYNAMIC = "dynamic";
    public static final String VALUE_SCREEN_ORIENTATION_HORIZONTAL = "horizontal";
    public static final String VALUE_SCREEN_ORIENTATION_VERTICAL = "vertical";

    public static final String KEY_FIRST_USE = "firstuse.001";

    /**
     * Write SharedPreference String
     * @param context
     * @param key
     * @param value
     */
    public void writeString(Context context, String key, String value){
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background. A
        // read right after sees the new value, but a failed disk write is not reported.
        editor.apply();
    }

    /**
     * Write SharedPreference Boolean
     * @param context
     * @param key
     * @param value
     */
    public void writeBool(Context context, String key, boolean value){
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Write SharedPreference integer
     * @param context
     * @param key
     * @param value
     */
    public void writeInt(Context context, String key, int value){
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Read SharedPreference String
     * @param context
     * @param key
     * @param defaultValue
     * @return the stored value, or defaultValue
     */
    public String readString(Context context, String key, String defaultValue){
        String res = defaultValue;
        try{
            sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A value stored under this key with another type makes getString throw
            // ClassCastException, and the catch then returns defaultValue.
            res = sharedPreferences.getString(key, defaultValue);
        }catch (Exception e){
            Log.d("SharedPreference", "res " + key + " not found");
        }

        return res;
    }

    /**
     * Read SharedPreference Boolean
     * @param context
     * @param key
     * @param defaultValue
     * @return the stored value, or defaultValue
     */
    public boolean readBool(Context context, String key, boolean defaultValue){
        boolean res = defaultValue;

        try{
            sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Same fallback as readString: a missing key or a different stored type gives
            // defaultValue.
            res = sharedPreferences.getBoolean(key, defaultValue);
        }catch (Exception e){
            Log.d("SharedPreference", "res " + key + " not found");
        }

        return res;
    }

    /**
     * Read SharedPreference integer
     * @param context
     * @param key
     * @param defaultValue
     * @return the stored value, or defaultValue
     */
    public int readInt(Context context, String key, int defaultValue){
        int res = defaultValue;
        try{
            sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A value written under this key by writeBool or writeString fails here and yields
            // defaultValue.
            res = sharedPreferences.getInt(key, defaultValue);
        }catch (Exception e){
            Log.d("SharedPreference", "res " + key + " not found");
        }

        return res;
    }

}
