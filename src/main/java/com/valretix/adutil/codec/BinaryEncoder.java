/*
 * Encoder whose encode method turns one byte array into an encoded byte array.
 */
package com.valretix.adutil.codec;

public interface BinaryEncoder extends Encoder {

    public byte[] encode(byte[] source);
}
