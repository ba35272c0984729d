package com.cyvevo.ondjoss.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class CipherUtilsTest {

    @Test
    public void encryptsInPlaceAndDecryptsBack() {
        byte[] plain = "sixteen byte msg and another one".getBytes(StandardCharsets.UTF_8);
        byte[] data = plain.clone();
        CipherUtils.pre2(data, data.length, 1, 1);
        assertFalse(Arrays.equals(plain, data));
        CipherUtils.pre2(data, data.length, 0, 1);
        assertArrayEquals(plain, data);
    }

    @Test
    public void keySlotsUseDifferentKeys() {
        byte[] a = new byte[16];
        byte[] b = new byte[16];
        CipherUtils.pre2(a, 16, 1, 0);
        CipherUtils.pre2(b, 16, 1, 1);
        assertFalse(Arrays.equals(a, b));
    }

    @Test
    public void encodedFormIsPaddedCiphertext() {
        byte[] stored = Base64.getDecoder().decode(CipherUtils.encode("true".getBytes(StandardCharsets.UTF_8)));
        assertEquals(16, stored.length);
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("true"));
        CipherUtils.pre2(stored, stored.length, 0, 0);
        // Twelve pad bytes, each holding the pad length
        assertEquals("true", new String(stored, 0, 4, StandardCharsets.UTF_8));
        assertEquals(12, stored[15]);
    }
}
