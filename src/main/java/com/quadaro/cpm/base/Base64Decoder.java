/*
 * Turns standard Base64 text back into bytes; malformed input makes Base64.decode throw
 * IllegalArgumentException.
 */
package com.quadaro.cpm.base;

import android.util.Base64;

/**
 * Base64 解码
 */
public class Base64Decoder {

    public static byte[] decodeToBytes(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
