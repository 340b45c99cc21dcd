/* Stand-in for the maker's framework library (wcff): Base64 encoding without line breaks. */
package com.sina.weibo.wcff.codec;

import android.util.Base64;

public class Base64Coder {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
