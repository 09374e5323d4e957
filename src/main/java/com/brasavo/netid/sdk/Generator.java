/*
 * Reports which providers supply randomness and RSA and EC key generation, and turns a seed and
 * requested length into random bytes or, for RSA, the concatenated primes of a new key pair.
 */
package com.brasavo.netid.sdk;

import android.os.Build;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

//-------------------------------------------------------------------------------------------------
public class Generator
{
	//---------------------------------------------------------------------------------------------
	protected String getProperties()
	{
		String result = "";

		// An entry whose lookup throws stays empty while its separator is still added, keeping the
		// three positions in place.
		result += getRandomGenerator() + "|";
		result += getKeyGenerator("RSA") + "|";
		result += getKeyGenerator("EC");

		return result;
	}
	//---------------------------------------------------------------------------------------------
	private String getRandomGenerator()
	{
		String result = "";

		try {
			result = "generateRandom," + new SecureRandom().getProvider().getName();

			result += " " + Build.VERSION.RELEASE;
		}
		catch (Exception e) {}

		return result;
	}
	//---------------------------------------------------------------------------------------------
	private String getKeyGenerator(String type)
	{
		String result = "";

		try {
			result = "generateKey" + type + "," + KeyPairGenerator.getInstance(type).getProvider().getName();

			result += " " + Build.VERSION.RELEASE;
		}
		catch (Exception e) {}

		return result;
	}
	//---------------------------------------------------------------------------------------------
	public static byte[] generateRandom(byte[] info, byte[] seed, int maxseed)
	{
		// The info argument is unused; maxseed sets the output length, and a negative value throws
		// NegativeArraySizeException, which is not caught here.
		SecureRandom sr = new SecureRandom(seed);

		byte[] result = new byte[maxseed];

		sr.nextBytes(result);

		return result;
	}
	//---------------------------------------------------------------------------------------------
	public static byte[] generateKeyRSA(byte[] info, byte[] seed, int maxseed)
	{
		byte[] result = null;

		try {
			if (info.length >= 7) {
				// Reads a little-endian 32-bit key size from bytes 0 to 3.
				int modbits = (info[0] & 0xFF) + ((info[1] & 0xFF) << 8) + ((info[2] & 0xFF) << 16) + ((info[3] & 0xFF) << 24);

				// Check key size range
				if ((modbits >= 1024) && (modbits <= 4096)) {
					// Bytes from index 4 on form a big-endian two's-complement exponent; for
					// example 00 08 00 00 01 00 01 gives modbits 2048 and exponent 65537.
					byte[] exp = Arrays.copyOfRange(info, 4, info.length);
					
					BigInteger pubexp = new BigInteger(exp);

					if ((modbits >= 1024) && (modbits <= 4096)) {
						SecureRandom  sr = new SecureRandom(seed);
						KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");

						gen.initialize(new RSAKeyGenParameterSpec(modbits, pubexp), sr);

						KeyPair pair = gen.generateKeyPair();

						PrivateKey privatekey = pair.getPrivate();

						if (privatekey instanceof RSAPrivateCrtKey) {
							RSAPrivateCrtKey key = (RSAPrivateCrtKey)privatekey;

							// Get primes
							byte[] primeP = trimData(key.getPrimeP().toByteArray());
							byte[] primeQ = trimData(key.getPrimeQ().toByteArray());

							// Both trimmed primes must match in length and fit maxseed; two
							// 1024-bit primes trim to 128 bytes each, so maxseed must be at least
							// 256, otherwise null is returned.
							if ((primeP.length == primeQ.length) && (maxseed >= primeP.length + primeQ.length)) {
								result = new byte[primeP.length + primeQ.length];

								System.arraycopy(primeP, 0, result, 0                  , primeP.length);
								System.arraycopy(primeQ, 0, result, primeP.length, primeQ.length);
							}
						}
					}
				}
			}
		}
		catch (Exception e0) {}

		// Any exception, such as parameters the provider rejects, is swallowed and leaves null.
		return result;
	}
	//---------------------------------------------------------------------------------------------
	public static byte[] generateKeyEC(byte[] info, byte[] seed, int maxseed)
	{
		// EC requests get maxseed random bytes from generateRandom(), not a key pair.
		return generateRandom(info, seed, maxseed);
	}
	//---------------------------------------------------------------------------------------------
	public static byte[] trimData(byte[] data)
	{
		// Drops at most one leading zero, the sign byte BigInteger.toByteArray() adds when the top
		// bit is set; an empty array comes back as is.
		if ((data.length > 0) && (data[0] == 0))
			data = Arrays.copyOfRange(data, 1, data.length);

		return data;
	}
}
