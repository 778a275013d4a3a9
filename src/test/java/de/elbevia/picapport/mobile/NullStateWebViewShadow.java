package de.elbevia.picapport.mobile;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: a device's WebView ignores restoreState(null), which a fragment's first
 * onViewStateRestored passes; Robolectric's shadow throws on it. Named in robolectric.properties.
 */
@Implements(WebView.class)
public class NullStateWebViewShadow extends ShadowWebView {

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
