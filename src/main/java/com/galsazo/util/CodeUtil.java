package com.galsazo.util;

/**
 * Hex and bit-string helpers for the vehicle's Bluetooth frames. A bit string is written most
 * significant bit first and is at least 8 characters long, so its last character is bit 0.
 */
public class CodeUtil {

    /**
     * The bits of a value, zero-padded to 8 characters; for example 5 gives "00000101".
     */
    public static String toBitString(int value) {
        // A negative value gives 32 characters in two's complement. Values wider than 8 bits are
        // not cut to 8. For example, 5 gives "101", which is padded to "00000101".
        StringBuilder bits = new StringBuilder(Integer.toBinaryString(value));
        while (bits.length() < 8) {
            bits.insert(0, '0');
        }
        return bits.toString();
    }

    /**
     * The bits of one hex byte such as "1F", as in toBitString.
     */
    public static String hexToBinary(String hex) {
        // Surrounding spaces are allowed. For example, " 1F" gives 31, which gives "00011111".
        return toBitString(Integer.parseInt(hex.trim(), 16));
    }

    /**
     * The fault bits of a health-check reply byte given as hex: bit 0 power supply, 1 drive,
     * 2 controller, 3 motor, 4 brake; "1" marks a fault.
     */
    public static String decodeCode(String hex) {
        return hexToBinary(hex);
    }

    /**
     * A hex byte as decimal text; for example "1F" gives "31" and "00" gives "0".
     */
    public static String parseCode(String hex) {
        // Leading zeros are dropped; a part that is not hex throws NumberFormatException.
        return String.valueOf(Integer.parseInt(hex.trim(), 16));
    }
}
