/*
 * Handles downloads started in the activity's web view by choosing a file name and then taking one
 * of two routes. Blob URLs can only be read by the page, so injected script fetches them and
 * passes base64 data to the page's AndroidShell bridge. Other URLs are queued with the system
 * DownloadManager under a subfolder of public Downloads.
 */
package com.bralevex.releaseapp;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import org.json.JSONObject;

public final class FileDownloadListener implements DownloadListener {

    public final MainActivity activity;

    public FileDownloadListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength) {
        // URLUtil guesses a name only when a content-disposition header exists; without one, or
        // when the guess is empty, the fixed default name is used.
        String fileName = contentDisposition == null ? null : URLUtil.guessFileName(url, contentDisposition, mimetype);
        if (fileName == null || fileName.length() == 0) {
            fileName = "释放法-导出.txt";
        }

        if (url.startsWith("blob:")) {
            // quote turns url and name into JS string literals; the data URL is cut after its
            // first comma so only the base64 payload is passed, or an empty string if there is no
            // comma.
            String js = "(function(){var u=" + JSONObject.quote(url) + ",n=" + JSONObject.quote(fileName)
                    + ";fetch(u).then(function(r){return r.blob()}).then(function(b){"
                    + "var fr=new FileReader();fr.onloadend=function(){var s=String(fr.result);var i=s.indexOf(',');"
                    + "AndroidShell.saveFile(n,i<0?'':s.slice(i+1));};fr.readAsDataURL(b);"
                    + "}).catch(function(e){AndroidShell.toast('导出失败：'+e);});})()";
            activity.webView.evaluateJavascript(js, null);
            return;
        }

        try {
            final DownloadManager.Request dmRequest = new DownloadManager.Request(Uri.parse(url));
            dmRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "释放法/".concat(fileName));
            dmRequest.allowScanningByMediaScanner();
            dmRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            final DownloadManager dmService = ActivityPermissionHelper.getDownloadManager(activity);
            dmService.enqueue(dmRequest);
        } catch (Exception e) {
            activity.showToast("导出失败：" + e.getMessage());
        }
    }
}
