package cn.zendarel.shanpao.pedometersdk.service;

import java.util.Base64;

/**
 * The text form of the API's encrypted payload.
 */
public class TextCodec {

    /**
     * Standard Base64 with padding and no line breaks; decode throws IllegalArgumentException on
     * text outside that alphabet.
     */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
