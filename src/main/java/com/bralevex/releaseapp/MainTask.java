/*
 * Runs one of three UI-side actions chosen by an integer kind. Kind 0 hides the error layout and
 * refreshes the safe-area CSS. Kind 1 probes a WebDAV folder with basic auth and posts a status
 * string to the page. Any other kind asks the page to check for updates, falling back to a toast
 * with the app version.
 */
package com.bralevex.releaseapp;

import android.view.View;

public final class MainTask implements Runnable {

    public final int kind;
    public final ActivityHolder holder;

    public MainTask(final ActivityHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                holder.activity.errorLayout.setVisibility(View.GONE);
                holder.activity.updateSafeAreaCss(true);
                break;
            case 1:
                final MainActivity activity = holder.activity;
                String result;
                final String auth = ReleaseUtils.basicAuthHeader();
                // Without credentials the probe is skipped and the page receives "off".
                if (auth == null) {
                    result = "off";
                } else {
                    // This value remains if the probe throws, so network failures reach the page
                    // as "net".
                    result = "net";
                    try {
                        int c = ReleaseUtils.webDavMkcol("https://dav.jianguoyun.com/dav/release-method/", auth);
                        // Map the WebDAV folder probe's HTTP status onto a status code for the page.
                        if (c == 200 || c == 201 || c == 204 || c == 405) {
                            // 405 counts as ok alongside the 2xx codes, since WebDAV answers MKCOL
                            // on an existing collection with it.
                            result = "ok";
                        } else if (c == 403) {
                            result = "deny403";
                        } else if (c == 401) {
                            result = "deny";
                        } else if (c == 503) {
                            result = "nodir503";
                        } else {
                            result = "nodir";
                        }
                    } catch (Exception ignored) {
                    }
                }
                MainActivity.postMessageToUi(activity, result);
                break;
            default:
                try {
                    // The script catches its own page-side errors, so the catch below only sees
                    // failures of the Java call itself.
                    holder.activity.webView.evaluateJavascript("try{checkUpdate(true)}catch(e){}", null);
                } catch (Throwable t) {
                    holder.activity.showToast("当前 " + holder.appVersion() + " · 有新版本时从网盘重新下载安装包即可");
                }
                break;
        }
    }
}
