/*
 * Wraps MessageDigest.getInstance for single-call hashing, turning the checked
 * NoSuchAlgorithmException into an unchecked one; hash is an alias of digest.
 */
package com.welrotec.idgo800.internal.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-shot message digests. An unknown algorithm name throws IllegalArgumentException.
 */
public final class Digest {

	public static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] hash(String algorithm, byte[] data) {
		return digest(algorithm, data);
	}
}
