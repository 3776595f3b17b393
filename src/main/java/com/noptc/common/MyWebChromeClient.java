/*
 * Connects a page's file input to Android's content picker. onShowFileChooser keeps the page's
 * callback and starts a GET_CONTENT request on the activity. The activity must forward its
 * onActivityResult here so that the callback gets its answer.
 */
package com.noptc.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Asks the activity for a file when a page's file input wants one, and hands the chosen file
 * back to the page.
 */
public class MyWebChromeClient extends WebChromeClient {

    public static final int FILE_CHOOSER_REQUEST = 1001;

    private Activity activity;
    private ValueCallback<Uri[]> filePathCallback = null;

    public MyWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Replaces any request still pending, so only the newest callback is answered.
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST);
        // Returning true tells WebView that the callback will be called later.
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, and so are results that arrive with no
        // request pending.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null)
            return;
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            result = new Uri[]{data.getData()};
        filePathCallback.onReceiveValue(result);
        // Cleared so each request is answered once; a repeated result with the same code is then
        // ignored.
        filePathCallback = null;
    }
}
