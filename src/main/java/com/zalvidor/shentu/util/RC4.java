/*
 * Runs the RC4 stream cipher: it builds a 256-entry permutation from the key bytes, then XORs each
 * data byte with the next keystream byte into a new array of the same length. The state is local
 * to the call, so every call starts fresh and the input array is not modified.
 */
package com.zalvidor.shentu.util;

// RC4 加解密 (同一个函数, 用同一个 key 再调一次即还原)
public class RC4 {

    public static byte[] RC4Base(byte[] data, String key) {
        // Uses the platform default charset, so non-ASCII keys give bytes that depend on it.
        byte[] k = key.getBytes();
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // & 0xff turns the signed key byte into 0..255, and the final & 0xff keeps j a valid
            // index.
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }

        byte[] result = new byte[data.length];
        int x = 0;
        int y = 0;
        for (int n = 0; n < data.length; n++) {
            x = (x + 1) & 0xff;
            y = (y + s[x]) & 0xff;
            int t = s[x];
            s[x] = s[y];
            s[y] = t;
            // The keystream byte is picked by the swapped pair's sum, kept in 0..255.
            result[n] = (byte) (data[n] ^ s[(s[x] + s[y]) & 0xff]);
        }
        return result;
    }
}
