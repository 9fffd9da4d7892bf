package com.brivelor.ad.obj;

import android.graphics.drawable.Drawable;

/**
 * カスタム広告.
 */
public class Custom {
    /** カスタム広告表示方法. */
    public int type;
    /** 画像リンク. */
    public String imageLink;
    /** 画像リンク(480x75). */
    public String imageLink480x75;
    /** リンク. */
    public String link;
    /** 説明. */
    public String description;
    /** イメージ. */
    public Drawable image;
}
