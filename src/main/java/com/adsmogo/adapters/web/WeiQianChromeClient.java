package com.adsmogo.adapters.web;

import android.webkit.WebChromeClient;

/**
 * The WeiQian ad page's chrome client: the WebView's default handling.
 */
final class WeiQianChromeClient extends WebChromeClient {
}
