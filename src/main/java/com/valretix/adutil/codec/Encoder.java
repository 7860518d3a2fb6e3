package com.valretix.adutil.codec;

/**
 * Common parent of the encoders in this package. It declares no method of its own; each encoder
 * interface (e.g. {@link BinaryEncoder}) declares the encode form it offers.
 */
public interface Encoder {
}
