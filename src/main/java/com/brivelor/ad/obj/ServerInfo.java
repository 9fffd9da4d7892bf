/*
 * Holds an app's ID and key and builds three request URL templates, for config, impression and
 * click, against one of two regional endpoints chosen by a location code. The constructor computes
 * everything once; the getters only return the stored values.
 */
package com.brivelor.ad.obj;

import com.brivelor.ad.KiiAdNetLayout;

/**
 * サーバー情報.
 */
public class ServerInfo {
    private static final String ENDPOINT_US = "https://api.brivelor.com/app/ad";
    private static final String ENDPOINT_JP = "https://api-jp.brivelor.com/app/ad";

    private String mImpUrl;
    private String mClickUrl;
    private String mConfigUrl;
    private String mAppId;
    private String mAppKey;

    /**
     * コンストラクタ.
     * @param appId アプリID
     * @param appKey アプリキー
     * @param serverLoc サーバーロケーション
     */
    public ServerInfo(String appId, String appKey, int serverLoc) {
        this.mAppId = appId;
        this.mAppKey = appKey;
        // The endpoint is chosen once here, so all three URLs always share the same region.
        String endPoint = toEndPoint(serverLoc);
        this.mConfigUrl = endPoint + "/getInfo?appver=%d&client=2";
        // The templates keep their format placeholders and the getters return them unfilled:
        // impression and click each expect four values, config expects one.
        this.mImpUrl = endPoint + "/exmet?nid=%s&type=%d&country_code=%s&appver=%d&client=2";
        this.mClickUrl = endPoint + "/exclick?nid=%s&type=%d&country_code=%s&appver=%d&client=2";
    }

    // 0: US, 1: JP, その他は US
    String toEndPoint(int serverLoc) {
        // default sits before the US case and falls through to it, so any code other than JP, for
        // example 5 or -1, yields the US endpoint.
        switch (serverLoc) {
        default:
        case KiiAdNetLayout.SiteID.US:
            return ENDPOINT_US;
        case KiiAdNetLayout.SiteID.JP:
            return ENDPOINT_JP;
        }
    }

    /**
     * アプリIDを取得する。
     * @return アプリID
     */
    public String getAppId() {
        return this.mAppId;
    }

    /**
     * アプリキーを取得する。
     * @return アプリキー
     */
    public String getAppKey() {
        return this.mAppKey;
    }

    /**
     * コンフィグURLを取得する。
     * @return コンフィグURL
     */
    public String getConfigUrl() {
        return this.mConfigUrl;
    }

    /**
     * インプレッションURLを取得する。
     * @return インプレッションURL
     */
    public String getImpUrl() {
        return this.mImpUrl;
    }

    /**
     * クリックURLを取得する。
     * @return クリックURL
     */
    public String getClickUrl() {
        return this.mClickUrl;
    }

}
