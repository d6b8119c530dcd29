/*
 * Builds random strings of a length fixed at construction. Each character is drawn uniformly by a
 * SecureRandom from 26 lowercase letters and 10 digits.
 */
package util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Makes random words of letters and digits of a fixed length.
 */
public class RandomWordGenerator {

    private static final char[] SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private final Random random = new SecureRandom();
    private final char[] buffer;

    public RandomWordGenerator(int length) {
        buffer = new char[length];
    }

    /**
     * Synchronized because every call refills the one shared buffer before copying it into a new
     * String.
     */
    public synchronized String nextString() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buffer);
    }
}
