/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, under a key given as hex,
 * and exchanges ciphertext as lowercase hex. It also derives PBKDF2 hashes of passwords as hex.
 * One Cipher object per instance is re-initialised before every encrypt or decrypt, so calls on
 * one instance must not overlap across threads. Decryption turns the plaintext bytes into hex and
 * back again before decoding them as UTF-8.
 */
package com.app.passwordkeeper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Formatter;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * The same IV array is used for every encrypt and decrypt call, so ciphertext made by one
     * instance decrypts with any instance built from the same key.
     */
    private byte[] iv;
    private SecretKey key;
    private Cipher cipher;

    AesCipher(String key) throws Exception{
        this.iv = new byte[] {  0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00 };
        // The decoded key must be 16, 24 or 32 bytes long for AES, or cipher.init will throw
        // later. An odd-length hex string first gets a leading zero, so "abc" becomes the bytes
        // 0x0a and 0xbc.
        this.key = new SecretKeySpec(hexToBytes(key), "AES");
        this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    // Hash a password for storage.
    private static final byte[] SALT = "46113849138739068419668108684132".getBytes();

    /**
     * Derives 256 bits with PBKDF2-HMAC-SHA1 over 1024 iterations and the fixed SALT. The same
     * password therefore always gives the same 64-character hex string, which is what lets a
     * stored hash be compared later.
     */
    static String hashPassword(String password) throws Exception {

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return bytesToHex(factory.generateSecret(new PBEKeySpec(
                password.toCharArray(), SALT, 1024,256)).getEncoded());
    }

    private static String hexToString(String hex){

        ByteBuffer buff;
        // Requires an even-length string, and each pair of characters becomes one byte.
        buff = ByteBuffer.allocate(hex.length() / 2);
        for (int i = 0; i < hex.length(); i+=2) {
            buff.put((byte)Integer.parseInt("" + hex.charAt(i) + hex.charAt(i+1), 16));
        }
        ((Buffer) buff).rewind();
        Charset cs = Charset.forName("UTF-8");
        CharBuffer cb = cs.decode(buff);

        return cb.toString();
    }

    /* An odd-length string is padded with a leading zero. */
    private static byte[] hexToBytes(String s) {

        if(s.length()%2!=0)
            s = "0"+s;

        int len = s.length() / 2;

        byte[] data = new byte[len];

        for (int i = 0; i < len; i++) {
            // Each two-character slice becomes one byte: "1f" parses to 31, and "ff" parses to
            // 255, which the cast wraps to -1.
            data[i] = (byte) ((Integer.parseInt(s.substring(2*i, 2*i+2), 16)));
        }
        return data;
    }

    private static String bytesToHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // For a Byte argument, %x adds 256 to negative values, so -1 prints as "ff" and every
            // byte gives exactly two digits.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    String decrypt(String cipherText) throws Exception{
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        // The ciphertext goes from hex to bytes, then through doFinal, which strips the padding
        // and usually throws BadPaddingException for a wrong key. The result is then turned into
        // hex and decoded as UTF-8.
        return hexToString(bytesToHex( cipher.doFinal(hexToBytes(cipherText))));
    }

    String encrypt(String plainText) throws Exception{
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        // The output is the UTF-8 length rounded up to the next multiple of 16 bytes: 5 bytes give
        // 16 bytes (32 hex characters), and exactly 16 bytes give 32.
        return bytesToHex(cipher.doFinal(plainText.getBytes("UTF-8")));
    }

}
