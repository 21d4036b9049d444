package com.lorredex.push;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pieces of the manufacturer id: digit lists, the separator of its parts, and the final hash.
 */
public class IdHasher {
    private static final String SEPARATOR = "/";

    /**
     * A mutable list of the given numbers, in order.
     */
    public static List<Long> toNumberList(long[] numbers) {
        // A boxed copy, so changing the list leaves the array untouched.
        List<Long> list = new ArrayList<Long>(numbers.length);
        for (long number : numbers)
            list.add(number);
        return list;
    }

    public static String getSeparator() {
        return SEPARATOR;
    }

    /**
     * SHA-256 of the UTF-8 text, as 64 lowercase hex digits.
     */
    public static String hash(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
        // Signum 1 keeps the digest positive, and %064x pads leading zeros; a digest starting with
        // 0x00 would otherwise give fewer than 64 digits.
        return String.format("%064x", new BigInteger(1, digest));
    }
}
