/*
 * Computes MD5 digests of strings as lowercase hex text, as used for request signing in
 * MyHttpClient.
 */
package com.galvevia.alarmclock.tools.securityutils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具：用于接口签名、密码和缓存文件名
 */
public class MD5Util {

    /**
     * @return 字符串 UTF-8 字节的 MD5，32 位小写十六进制；null 返回 null
     */
    public static String MD5(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("utf-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255 so %02x prints two digits:
                // byte -1 prints ff and 10 prints 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is rethrown unchecked rather than
            // declared.
            throw new RuntimeException(e);
        }
    }
}
