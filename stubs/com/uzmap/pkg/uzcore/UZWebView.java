/*
 * Stand-in for the APICloud app engine's page web view, which the engine hands to each module it
 * creates; the engine itself is not served by any registry.
 */
package com.uzmap.pkg.uzcore;

public class UZWebView {
}
