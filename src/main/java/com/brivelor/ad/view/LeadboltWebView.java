/*
 * Fetches a script ad over HTTP on a background thread and runs it inside this WebView with
 * JavaScript enabled. loadAd builds the URL from the section ID and starts a GetRunnable. That
 * runnable performs the GET, reads the body line by line, and posts either showAd, which embeds
 * the body in a script tag, or failToReceive to a Handler bound to the caller's thread. Listener
 * callbacks therefore arrive on that thread.
 */
package com.brivelor.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * リードボルトを拡張.
 */
public class LeadboltWebView extends WebView {

    private String sectionId;
    private AdListener listener;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param sectionId Leadbolt のセクションID
     * @param listener リスナ
     */
    public LeadboltWebView(Activity context, String sectionId, AdListener listener) {
        super(context);
        this.sectionId = sectionId;
        this.listener = listener;
        // The ad body is script, so JavaScript must be enabled before loadData runs it. A plain
        // WebViewClient keeps navigation inside this view rather than handing links to another
        // app.
        this.setWebChromeClient(new WebChromeClient());
        this.setWebViewClient(new WebViewClient());
        this.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * 広告を取得して表示する。
     */
    public void loadAd() {
        String url = "http://ad.leadboltads.net/show_app_ad.js?section_id=" + sectionId;
        Log.d("LEADBOLT", "url is " + url);
        // The Handler is created on the calling thread, which must have a Looper, such as the UI
        // thread; results are posted back to it.
        new Thread(new GetRunnable(this, new Handler(), this.listener, url)).start();
    }

    /** リスナ. */
    public interface AdListener {
        void onReceived(LeadboltWebView view);
        void onFailedToReceive();
    }

    /**
     * Static, so it holds explicit references to the view, handler and listener rather than an
     * outer instance.
     */
    private static class GetRunnable implements Runnable {

        private static final String TAG = "leadbolt";
        private LeadboltWebView view;
        private Handler handler;
        private AdListener listener = null;
        private String url;

        public GetRunnable(LeadboltWebView view, Handler handler, AdListener listener, String url) {
            this.view = view;
            this.handler = handler;
            this.listener = listener;
            this.url = url;
        }

        @Override
        public void run() {
            // A new client is created for each request; the finally block shuts it down on every
            // exit path, including the early returns.
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);

            try {
                HttpResponse response = httpclient.execute(httpget);

                if (response == null) {
                    Log.e(TAG, "failed to get Ad : no HTTP response");
                    failToReceive();
                    return;
                }
                StatusLine statusLine = response.getStatusLine();
                if (statusLine == null) {
                    Log.e(TAG, "failed to get Ad : no HTTP status");
                    failToReceive();
                    return;
                }
                int statusCode = statusLine.getStatusCode();
                // Only 200 counts as success; every other code, including other 2xx codes, goes to
                // failToReceive.
                if (statusCode != 200) {
                    Log.e(TAG, "failed to get Ad HTTP status=[" + statusCode + "]");
                    failToReceive();
                    return;
                }
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    Log.e(TAG, "failed to get Ad body");
                    failToReceive();
                    return;
                }
                InputStream inputStream = entity.getContent();
                // A null result means reading or closing the stream failed. A null stream instead
                // yields "", which still reaches showAd as an empty script.
                String body = convertStreamToString(inputStream);
                if (body == null) {
                    failToReceive();
                    return;
                }
                showAd(body);

            } catch (ClientProtocolException e) {
                Log.d(TAG, "ClientProtocolException msg=" + e.getMessage());
                failToReceive();
            } catch (IOException e) {

                Log.d(TAG, "IOException msg=" + e.getMessage());
                failToReceive();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }

        /**
         * Reads with an 8192-character buffer and appends "\n" after each line, so "x();\r\ny();"
         * becomes "x();\ny();\n". It returns null on any read or close error.
         */
        private String convertStreamToString(InputStream is) {
            /*
             * To convert the InputStream to String we use the
             * BufferedReader.readLine() method. We iterate until the BufferedReader
             * return null which means there's no more data to read. Each line will
             * appended to a StringBuilder and returned as String.
             */
            if (is == null) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is), 8192);
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught IOException in convertStreamToString()", e);
                return null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Caught IOException in convertStreamToString()", e);
                    return null;
                }
            }

            return sb.toString();
        }

        /**
         * The body is inserted raw between script tags, so the script runs when the WebView loads
         * the page. loadData runs on the handler's thread before onReceived is called.
         */
        private void showAd(final String body) {
            handler.post(new Runnable() {
                public void run() {
                    view.loadData("<html><head></head><body><script type=\"text/javascript\">" + body + "</script></body></html>", "text/html", "utf-8");
                    listener.onReceived(view);
                }
            });
        }

        /**
         * Posted so that failure callbacks also run on the handler's thread, matching showAd.
         */
        private void failToReceive() {
            handler.post(new Runnable() {
                public void run() {
                    listener.onFailedToReceive();
                }
            });
        }
    }
}
