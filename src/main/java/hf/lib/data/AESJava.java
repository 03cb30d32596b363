/*
 * Encrypts and decrypts strings with a key derived from a caller-supplied string. Each call puts a
 * fresh random IV in front of the cipher text, so the same plain text gives different output every
 * time. encrypt builds the IV, encrypts, joins the two parts and Base64-encodes them. decrypt
 * splits the first IV_LENGTH decoded bytes back off. Both paths catch every exception, log it and
 * return null, so callers must treat null as failure.
 */
package hf.lib.data;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 128-bit key, the MD5 of the given key string. The cipher text is
 * carried as Base64 text: a random 16-byte IV followed by the encrypted bytes.
 */
public class AESJava {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * The key string is kept as given and rehashed by getKeySpec on every call. A null key makes
     * getKeySpec throw, which shows up as a null result from encrypt or decrypt.
     */
    private final String sKey;

    public AESJava(String key) {
        this.sKey = key;
    }

    private SecretKeySpec getKeySpec() throws Exception {
        // MD5 always yields 16 bytes, so the spec is an AES-128 key whatever the length of the key
        // string.
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(sKey.getBytes(StrUtil.UTF_8)), "AES");
    }

    public String encrypt(String content) {
        return encrypt(content, null);
    }

    /** 加密，失败时为null */
    public String encrypt(String content, String charset) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKeySpec(), new IvParameterSpec(iv));
            // A null or empty charset falls back to UTF-8. A null content throws here and ends in
            // a null result.
            byte[] bsEncrypt = cipher.doFinal(content.getBytes(Empty.isEmpty(charset) ? StrUtil.UTF_8 : charset));
            // The output is 16 IV bytes plus the padded cipher. For example, 5 plain bytes pad to
            // 16, giving 32 bytes, which Base64 turns into 44 characters.
            byte[] bsOut = new byte[IV_LENGTH + bsEncrypt.length];
            System.arraycopy(iv, 0, bsOut, 0, IV_LENGTH);
            System.arraycopy(bsEncrypt, 0, bsOut, IV_LENGTH, bsEncrypt.length);
            return Base64.encodeToString(bsOut, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.e("AES encrypt " + e.toString());
        }
        return null;
    }

    /** 解密，失败时为null */
    public String decrypt(String content, String charset) {
        try {
            byte[] bsIn = Base64.decode(content, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 16 decoded bytes. Input shorter than that throws here
            // and returns null.
            cipher.init(Cipher.DECRYPT_MODE, getKeySpec(), new IvParameterSpec(bsIn, 0, IV_LENGTH));
            // The cipher text starts after the IV. With a wrong key, padding removal usually fails
            // here, so decrypt returns null instead of garbage.
            byte[] bsPlain = cipher.doFinal(bsIn, IV_LENGTH, bsIn.length - IV_LENGTH);
            return new String(bsPlain, Empty.isEmpty(charset) ? StrUtil.UTF_8 : charset);
        } catch (Exception e) {
            Logger.e("AES decrypt " + e.toString());
        }
        return null;
    }
}
