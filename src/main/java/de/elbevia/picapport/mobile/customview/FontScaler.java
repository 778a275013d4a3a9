/*
 * Caps a configuration's font scale and pushes the capped value into the context's resources.
 */
package de.elbevia.picapport.mobile.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;

public class FontScaler {
    private static final float MAX_SCALE = 1.25f;

    public static void capFontScale(Context context, Configuration overrideConfiguration) {
        SharedPreference shareprefs = new SharedPreference();
        float fontScaleCap;
        // The override preference defaults to true, which gives a cap of 1.0 and undoes any
        // enlargement; when it is off, scales up to 1.25 are kept.
        if (!shareprefs.readBool(context, SharedPreference.KEY_OVERRIDE_FONT_SIZE, true)) {
            fontScaleCap = MAX_SCALE;
        } else {
            fontScaleCap = 1.0f;
        }
        if (overrideConfiguration.fontScale > fontScaleCap) {
            overrideConfiguration.fontScale = fontScaleCap;

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Keeps text sizing in step with the cap: density 2.0 and scale 1.25 give
            // scaledDensity 2.5.
            metrics.scaledDensity = metrics.density * overrideConfiguration.fontScale;
            context.getResources().updateConfiguration(overrideConfiguration, metrics);
        }
    }
}
