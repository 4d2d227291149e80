/*
 * Loads a bitmap from a local file path or an http(s) address, giving null when nothing decodes.
 */
package com.jalsafen.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Description: 本地或网络图片
 */
public class BitmapHelper {

    /** 本地路径或 http(s) 地址的图片，取不到时为 null */
    public static Bitmap getLocalOrNetBitmap(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BitmapFactory.decodeFile(url);
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
