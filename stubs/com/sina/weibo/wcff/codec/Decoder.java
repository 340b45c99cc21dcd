/* Stand-in for the maker's framework library (wcff): Base64 decoding. */
package com.sina.weibo.wcff.codec;

import android.util.Base64;

public class Decoder {
    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
