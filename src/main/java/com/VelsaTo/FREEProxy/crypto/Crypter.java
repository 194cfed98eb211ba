/*
 * Contract for transforming buffers: each method reads length bytes from the input's current
 * position and returns a new buffer, throwing the listed exceptions on bad key, parameters, block
 * size or padding.
 */
package com.VelsaTo.FREEProxy.crypto;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface Crypter {
    public ByteBuffer encrypt(ByteBuffer input, int length)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException;

    public ByteBuffer decrypt(ByteBuffer input, int length)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException;
}
