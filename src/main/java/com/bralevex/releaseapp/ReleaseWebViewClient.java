package com.bralevex.releaseapp;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ReleaseWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public ReleaseWebViewClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        // docDone tells the load watchdog the document finished; pageReady is tracked separately
        // in pageLoaded.
        this.activity.docDone = true;
        this.activity.errorLayout.setVisibility(View.GONE);
        this.activity.updateSafeAreaCss(true);
    }

    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // A new navigation resets both flags, so the watchdog waits again.
        this.activity.pageLoaded = false;
        this.activity.docDone = false;
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail rd) {
        // The counter is static, so render crashes add up across recreated activities. At 3, the
        // retry stops and the status is shown instead.
        MainActivity.renderCrashCount++;
        // The retry button then recreates the activity instead of reusing the dead WebView.
        this.activity.backBlocked = true;
        try {
            if (ReleaseUtils.getHotWebDir(this.activity) != null) {
                ReleaseUtils.resetHotWeb(this.activity);
            }
        } catch (Throwable ignored) { /* ignore */ }

        try {
            if (view != null && (view.getParent() instanceof ViewGroup)) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (view != null) {
                // A WebView whose renderer died cannot be reused; it must be detached and
                // destroyed.
                view.destroy();
            }
        } catch (Throwable ignored) { /* ignore */ }

        if (MainActivity.renderCrashCount >= 3) {
            MainActivity.postStatusToUi(this.activity, "\u9875\u9762\u7ec4\u4ef6\u53cd\u590d\u5d29\u6e83\u4e86\uff0c\u91cd\u5f00\u4e00\u6b21 App \u5c31\u597d\u3002\u672c\u673a\u5730\u5740\uff1a" + (this.activity.localServer == null ? "" : this.activity.localServer.getAddress()));
        } else {
            this.activity.runOnUiThread(new ReleaseTask(this, 3));
        }

        // true tells WebView the crash was handled; false would let it end the app process.
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        String url = "";
        if (request != null && request.getUrl() != null) {
            url = request.getUrl().toString();
        }
        // Allowed URLs load in place, and .apk links also stay in the WebView. Everything else
        // opens externally.
        if (MainActivity.isAllowedUrl(this.activity, url)) {
            return false;
        }
        // The query is dropped before the extension check, e.g. "x.APK?v=2" becomes "x.apk".
        String path = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')).toLowerCase() : url.toLowerCase();
        if (path.endsWith(".apk")) {
            return false;
        }
        MainActivity.openExternalLink(this.activity, url);
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Older overload with the same rules; a null URL loads normally.
        if (url != null) {
            if (MainActivity.isAllowedUrl(this.activity, url)) {
                return false;
            }
            final String path = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')).toLowerCase() : url.toLowerCase();
            if (path.endsWith(".apk")) {
                return false;
            }
            MainActivity.openExternalLink(this.activity, url);
            return true;
        }
        return false;
    }

    @Override
    public final void onReceivedError(final WebView view, final WebResourceRequest req, final WebResourceError err) {
        // Subresource failures are ignored; only the main page reports an error.
        if (req == null || !req.isForMainFrame()) {
            return;
        }
        if (MainActivity.abandonBadServer(this.activity)) {
            return;
        }
        MainActivity.postStatusToUi(this.activity, "\u9875\u9762\u6ca1\u6253\u5f00\uff1a" + err.getDescription());
    }

    @Override
    public final void onReceivedHttpError(final WebView view, final WebResourceRequest req, final WebResourceResponse resp) {
        if (req == null || !req.isForMainFrame()) {
            return;
        }
        // A null response or a status below 400 is not treated as an error.
        if (resp == null || resp.getStatusCode() < 400) {
            return;
        }
        if (MainActivity.abandonBadServer(this.activity)) {
            return;
        }
        MainActivity.postStatusToUi(this.activity, "\u9875\u9762\u6ca1\u6253\u5f00\uff1aHTTP " + resp.getStatusCode());
    }
}
