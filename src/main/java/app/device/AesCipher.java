package app.device;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.Charsets;

/**
 * Encrypts and decrypts the PATINF.NPF text: Base64 of a random 16-byte IV followed by the
 * AES/CBC cipher text. The recorder's own key is not in this source tree; STAND_IN_KEY takes its
 * place on both sides, so a recorder (the demo one too) stores what the app wrote and gives the
 * same text back.
 */
public final class AesCipher {
    public static final AesCipher instance = new AesCipher();

    /** Stand-in for the recorder's AES-128 key, which is not in this tree. */
    private static final byte[] STAND_IN_KEY = {
            0x3c, 0x51, (byte) 0x9e, 0x27, 0x64, (byte) 0xd0, 0x0b, (byte) 0x83,
            0x1f, (byte) 0xa6, 0x48, 0x72, (byte) 0xc5, 0x39, (byte) 0xee, 0x15};
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private AesCipher() {
    }

    public static String encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(STAND_IN_KEY, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(Charsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 or too short for the IV throws IllegalArgumentException; a wrong key
     * or damaged cipher text throws GeneralSecurityException.
     */
    public static String decrypt(String text) throws GeneralSecurityException {
        byte[] data = Base64.decode(text, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(STAND_IN_KEY, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), Charsets.UTF_8);
    }
}
