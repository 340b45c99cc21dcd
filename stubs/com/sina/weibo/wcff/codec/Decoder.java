/* Stand-in for the maker's framework library (wcff): Base64 decoding. */
package com.sina.weibo.wcff.codec;

import android.util.Base64;

public class Decoder {
    /** Data that is not base64 gives no bytes, which the caller drops as invalid JSON. */
    public static byte[] decode(byte[] data) {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
