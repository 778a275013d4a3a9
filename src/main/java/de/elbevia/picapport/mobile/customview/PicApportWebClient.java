/*
 * A WebChromeClient subclass that overrides none of its callbacks.
 */
package de.elbevia.picapport.mobile.customview;

import android.webkit.WebChromeClient;

public class PicApportWebClient extends WebChromeClient {

    private boolean bla() {

        return false;
    }
}
