/*
 * Stand-in for the APICloud app engine's module base class: the engine creates a module for a
 * page and calls its jsmethod_* methods.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    protected final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        this.mWebView = webView;
    }

    /**
     * Called by the engine when the page goes away.
     */
    protected void onClean() {
    }
}
