/*
 * Implements Crypter with AES in CBC mode and PKCS5 padding, using a key and IV given as Base64
 * strings. Each direction has its own Cipher, which is reinitialised with the same key and IV on
 * every call, so each buffer is processed as one complete message. The ciphers are shared fields,
 * so calls should not overlap across threads.
 */
package com.VelsaTo.FREEProxy.crypto;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher implements Crypter {
    private SecretKeySpec keySpec;
    private AlgorithmParameterSpec ivSpec;
    private Cipher enCipher;
    private Cipher deCipher;

    public AesCipher(String cryptoKey, String cryptoIv)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Key and IV sizes are not checked here; a wrong size throws from init inside encrypt or
        // decrypt.
        ivSpec = new IvParameterSpec(Base64.decode(cryptoIv, Base64.DEFAULT));
        keySpec = new SecretKeySpec(Base64.decode(cryptoKey, Base64.DEFAULT), "AES");
        enCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        deCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * Advances the buffer's position by length and throws BufferUnderflowException if fewer bytes
     * remain.
     */
    private static byte[] readBytes(ByteBuffer buffer, int length) {
        byte[] result = new byte[length];
        buffer.get(result, 0, length);
        return result;
    }

    @Override
    public ByteBuffer encrypt(ByteBuffer input, int length)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        // Every call starts from the same IV, so equal plaintexts give equal ciphertexts.
        enCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        // Output is padded to a multiple of 16 bytes: 20 bytes in gives 32 out, and 16 in gives
        // 32.
        return ByteBuffer.wrap(enCipher.doFinal(readBytes(input, length)));
    }

    @Override
    public ByteBuffer decrypt(ByteBuffer input, int length)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        deCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // Throws BadPaddingException when the final block's padding does not check out, for
        // example with the wrong key.
        return ByteBuffer.wrap(deCipher.doFinal(readBytes(input, length)));
    }
}
