/*
 * Compresses a bitmap to JPEG bytes for sharing thumbnails.
 */
package com.quadaro.cpm.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享工具
 */
public class Util {

    /**
     * 图片转为 JPEG 字节（微信缩略图不得超过 64KB），needRecycle 时回收图片
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality is fixed at 85 and nothing here checks the size, so the caller must pass a small
        // enough bitmap; recycling waits until compress has read the pixels.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
