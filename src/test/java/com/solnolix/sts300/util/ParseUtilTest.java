/*
 * Pins ParseUtil's hex, ASCII and binary conversions with small worked values, including their
 * lower-case output and odd-length or overflowing input.
 */
package com.solnolix.sts300.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.apache.commons.codec.DecoderException;
import org.junit.Test;

public class ParseUtilTest {
    @Test
    public void endianConvertReversesBytesAndDropsAnOddFirstDigit() {
        assertEquals("c3b2a1", ParseUtil.endianConvert("a1b2c3"));
        // ab2c3 loses its odd first digit, leaving b2c3, whose two bytes reversed give c3b2.
        assertEquals("c3b2", ParseUtil.endianConvert("ab2c3"));
    }

    @Test
    public void asciiAndHexTextConvertBothWays() {
        assertEquals("0a4e6170", ParseUtil.getAsciiFromString("\nNap"));
        // The 03 byte is dropped from the result.
        assertEquals("Nap", ParseUtil.getStringFromAscii("4E036170"));
    }

    @Test
    public void numbersToHex() {
        assertEquals(255L, ParseUtil.hexToLong("FF"));
        assertEquals("1ff", ParseUtil.longToHex(511));
        assertEquals("0f", ParseUtil.intToHex(15));
        assertEquals("1ff", ParseUtil.intToHex(511));
        // Keeps only the low byte: 511 is 0x1FF, giving ff, where intToHex keeps all three digits.
        assertEquals("ff", ParseUtil.intToHex1B(511));
        assertEquals("0a", ParseUtil.intToHex1B(10));
        assertEquals("00ff", ParseUtil.longTohexPadding(255, 4));
        // 255 is padded to three hex digits, 0ff, whose ASCII codes are 30 66 66; the length 6
        // counts the output digits.
        assertEquals("306666", ParseUtil.longTohexToAsciiString(255, 6));
        assertEquals("303035", ParseUtil.intTohexToAsciiString(5, 6));
    }

    @Test
    public void byteArraysToHexAndBinary() throws DecoderException {
        byte[] bytes = {0x01, (byte) 0xA5};
        assertArrayEquals(bytes, ParseUtil.hexToByteArray("01a5"));
        assertArrayEquals(bytes, ParseUtil.hexStringToByteArray("01A5"));
        assertEquals("01a5", ParseUtil.byteArrayToHex(bytes));
        assertEquals("A5", ParseUtil.byteToHex((byte) 0xA5));
        // Masks, then shifts: 0xA5 & 0xF0 is 0xA0, and shifted right by 4 that gives 10.
        assertEquals(10, ParseUtil.hexToByte("a5", 0xF0, 4));
        // Bytes come out last first: 0xA5 as 10100101, then 0x01; binaryToByteArray restores the
        // original order.
        assertEquals("1010010100000001", ParseUtil.byteArrayToBinary(bytes));
        assertArrayEquals(bytes, ParseUtil.binaryToByteArray("1010010100000001"));
    }

    @Test(expected = DecoderException.class)
    public void badHexIsADecoderException() throws DecoderException {
        ParseUtil.hexToByteArray("0g");
    }
}
