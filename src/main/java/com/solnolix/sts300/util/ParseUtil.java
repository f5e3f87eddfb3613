/*
 * Converts between hex strings, numbers, byte arrays, binary-digit strings and ASCII character
 * codes through static methods that share no state. Hex text is treated as two-character byte
 * pairs: endianConvert reverses their order, getStringFromAscii turns pairs into characters, and
 * getAsciiFromString turns characters back into pairs. The padding helpers build fixed-width hex
 * or ASCII-code text. Byte arrays go through Commons Codec Hex and BinaryCodec, except in
 * hexToByte and hexStringToByteArray, which pack nibbles by hand.
 */
package com.solnolix.sts300.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.BinaryCodec;
import org.apache.commons.codec.binary.Hex;

public class ParseUtil {


    public static String endianConvert(String data) {
        String sData = "";

        // Appends two-character pairs from the end backwards, e.g. "A1B2C3" gives "C3B2A1". With
        // odd length the first character is dropped.
        for (int i = data.length(); i >= 2; i = i - 2) {
            sData = sData + data.substring(i - 2, i);
        }
        return sData;
    }

    public static String getStringFromAscii(String text) {
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < text.length(); i += 2) {
            // Each pair is read as a hex code, e.g. "4142" gives "AB". An odd length throws
            // StringIndexOutOfBoundsException on the last pair.
            int in = Integer.parseInt(text.substring(i, i + 2), 0x10);
            // etx는 넘어감
            if(in == 3) {
                continue;
            }
            sBuilder.append((char) in);
        }
        return sBuilder.toString();
    }

    public static long hexToLong(String hex) {
        return Long.parseLong(hex, 16);
    }

    /**
     * 인자 값의 long형을 hex string으로 return
     */
    public static String longToHex(long num) {
        return Long.toHexString(num);
    }

    public static String intToHex(int num) {
        // 일단 2자로 변환
        String hex = Integer.toHexString(num);
        // Only 0 to 15 get the leading zero. 300 stays "12c" and -1 gives "ffffffff".
        if(num < 16 && num >=0 ) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static String intToHex1B(int num) {
        // 일단 2자로 변환
        String hex = Integer.toHexString(num);
        if(num < 16 && num >=0 ) {
            hex = "0" + hex;
        }
        // Keeps the last two hex digits, e.g. 300 gives "12c" then "2c", and -1 gives "ff".
        return hex.substring(hex.length() - 2, hex.length());
    }

    /**
     * long 형을 hex로 변환 후 앞에서 설정 값 만큼 "0"으로 패딩.
     */
    public static String longTohexPadding(long num, int paddingFront) {
        // Right-aligns the hex in a field of paddingFront characters, then turns the spaces into
        // zeros, e.g. 255 with 6 gives "0000ff". Longer hex is not cut.
        return String.format("%" + paddingFront + "s", longToHex(num).toLowerCase()).replace(" ", "0");
    }

    public static String longTohexToAsciiString(long num, int paddingFront) {
        String hex = longToHex(num).toLowerCase();
        // Each hex digit becomes its own ASCII code, e.g. 26 gives "1a", then "3161".
        String ascii = getAsciiFromString(hex);

        // 앞쪽 패딩 공백 두 칸을 ASCII '0'의 hex인 30으로 replace
        return String.format("%" + paddingFront + "s", ascii).replace("  ", "30");
    }

    public static String intTohexToAsciiString(int num, int paddingFront) {
        // padding 만큼 왼쪽으로 0을 붙임
        String hex = intToHex(num);
        System.out.println(hex);

        String ascii = getAsciiFromString(hex);

        // Pads with "30", the hex of ASCII '0'. Example: 5 gives "05", then "3035", and width 6 gives "303035".
        return String.format("%" + paddingFront + "s", ascii).replace("  ", "30");
    }

    public static String getAsciiFromString(String text) {
        String asciiString = "";

        for (int i=0; i < text.length(); i++) {
            char character = text.charAt(i);

            // 16 미만 값은 두 자리 hex가 되도록 앞에 0을 붙인다.
            int ascii = character;
            // The zero branch applies only to control characters below 16, keeping every code two
            // digits wide.
            if(ascii < 16) {
                asciiString += "0" + Integer.toHexString(ascii);
            } else {
                asciiString += Integer.toHexString(ascii);
            }
        }

        return asciiString;
    }

    public static byte[] hexToByteArray(String hex) throws DecoderException {
        return Hex.decodeHex(hex.toCharArray());
    }

    public static String byteArrayToHex(byte[] bytes) {
        return new String(Hex.encodeHex(bytes));
    }

    public static String byteToHex(byte b) {
        return String.format("%02X", b);
    }

    public static int hexToByte(String hex, int mask, int shift) {
        byte b = (byte) ((Character.digit(hex.charAt(0),0x10) << 4)
                + Character.digit(hex.charAt(1),0x10));
        // b is signed, so digits 80 and up widen with high bits set before masking. Example: "A5",
        // mask 0xF0, shift 4 gives 0xA0 >> 4 = 10.
        return (b & mask) >> shift;
    }

    public static byte[] binaryToByteArray(String binary) {
        return BinaryCodec.fromAscii(binary.toCharArray());
    }

    public static String byteArrayToBinary(byte[] bytes) {
        return new String(BinaryCodec.toAsciiChars(bytes));
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Packs high then low nibble per pair, e.g. "0aff" gives {0x0A, (byte) 0xFF}. Odd length
        // throws on the final pair.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 0x10) << 4) + Character
                    .digit(s.charAt(i + 1), 0x10));
        }
        return data;
    }
}
