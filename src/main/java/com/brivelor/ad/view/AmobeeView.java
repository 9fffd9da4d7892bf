/*
 * Fetches an HTML ad fragment over HTTP on a background thread and shows it in this WebView.
 * loadAd builds the request URL from the ad space ID, a timestamp and the test flag. It then
 * starts a GetRunnable, which performs the GET, checks the response step by step, and posts either
 * showAd or failToReceive to a Handler created on the calling thread. The listener therefore hears
 * about success or failure on that thread, and on success the content has already been handed to
 * the WebView.
 */
package com.brivelor.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Amobee Webviewを拡張.
 */
public class AmobeeView extends WebView {

    private String adspaceId;
    private AdListener listener;
    /**
     * Read only when loadAd builds a URL, so a change after loadAd does not affect a request
     * already started.
     */
    private boolean testMode = false;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param adspaceId AmobeeのSpace ID
     * @param listener リスナ
     */
    public AmobeeView(Activity context, String adspaceId, AdListener listener) {
        super(context);
        this.adspaceId = adspaceId;
        this.listener = listener;
    }

    /**
     * 広告を取得して表示する。
     */
    public void loadAd() {
        // A no-argument Handler binds to the calling thread's Looper, so loadAd must run on a
        // thread that has one, such as the UI thread; all later WebView and listener work is
        // posted back here.
        Handler handler = new Handler();
        // The time parameter is the current millisecond clock, so requests made at different
        // moments never share a URL.
        String url = "http://rrmprod.amobee.com/upsteed/wap/adrequest?acc=YOUR_AMOBEE_ACCOUNT_ID" +
                "&type=4" +
                "&as=" + adspaceId + "&" +
                "time=" + System.currentTimeMillis() + "&" +
                "mu=xhtml";
        if (testMode) {
            url += "&ts=1";
        }
        // Each call starts its own thread and Handler, so overlapping calls each deliver their own
        // callback, in whatever order their requests finish.
        new Thread(new GetRunnable(this, handler, this.listener, url)).start();
    }

    /** テストモードを設定する。 */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /** リスナ. */
    public interface AdListener {
        void onReceived(AmobeeView view);
        void onFailedToReceive();
    }

    /**
     * Static, so it keeps only the view, handler, listener and URL it is given, not an implicit
     * outer reference.
     */
    private static class GetRunnable implements Runnable {

        private static final String TAG = "Direct selling";
        private AmobeeView view;
        private Handler handler;
        private AdListener listener = null;
        private String url;

        public GetRunnable(AmobeeView view, Handler handler, AdListener listener, String url) {
            this.view = view;
            this.handler = handler;
            this.listener = listener;
            this.url = url;
        }

        @Override
        public void run() {
            // A new client is created for each request, and the finally block shuts its connection
            // manager down on every path, including the early returns.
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
                // Any status other than 200, including other 2xx codes such as 204, is treated as
                // a failure; the server's two status headers are logged to help diagnose it.
                if (statusCode != 200) {
                    Log.e(TAG, "failed to get Ad HTTP status=[" + statusCode + "]");
                    for (Header each : response.getAllHeaders()) {
                        String name = each.getName();
                        if ("Amobee-Status".equalsIgnoreCase(name)
                                || "Amobee-Status-Description".equalsIgnoreCase(name)) {
                            Log.e(TAG, name + "=[" + each.getValue() + "]");
                        }
                    }
                    failToReceive();
                    return;
                }
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    Log.e(TAG, "failed to get Ad body");
                    failToReceive();
                    return;
                }

                // The whole entity is read into one string and wrapped in a centered div, so the
                // server's fragment is shown as the page body.
                showAd("<html><head></head><body><div align=\"center\">" + EntityUtils.toString(entity) + "</div></body></html>");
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
         * Returns "" for a null stream and null if reading or closing fails. It appends "\n" after
         * every line, so "a\r\nb" becomes "a\nb\n".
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
         * Posting moves loadData and the callback onto the handler's thread. loadData is called
         * before onReceived, so the listener receives a view that already has its content queued.
         */
        private void showAd(final String body) {
            handler.post(new Runnable() {
                public void run() {
                    view.loadData(body, "text/html", "utf-8");
                    listener.onReceived(view);
                }
            });
        }

        /**
         * Posted as well, so failures reach the listener on the same thread as successes and never
         * on the worker thread.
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
