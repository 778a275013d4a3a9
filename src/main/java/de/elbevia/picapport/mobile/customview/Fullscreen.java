package de.elbevia.picapport.mobile.customview;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class Fullscreen {

    public static void hideSystemUI(Activity activity) {
        // Set the IMMERSIVE_STICKY flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        int visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public static void showSystemUI(Activity activity) {
        int visibility = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }
}
