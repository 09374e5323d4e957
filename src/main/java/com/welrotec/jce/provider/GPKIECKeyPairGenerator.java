/*
 * Creates EC key pairs whose private half is generated and kept in a card container. The
 * constructor and the two initialize methods choose a NIST curve, a key size and a card curve
 * code. generateKeyPair asks the card PKI service to create a container, reads its public point
 * back, and wraps that point as card-backed public and private keys. The software KeyPairGenerator
 * only supplies the curve's ECParameterSpec. The constructor and every public method call
 * GPKICryptoSession.recover() before rethrowing a failure.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;
import com.welrotec.idgo800.internal.codec.ByteUtils;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * This class is used to generate ECC key-pairs.
 */
public class GPKIECKeyPairGenerator extends KeyPairGeneratorSpi
{
	/** Key size */
	private int						keySize;
	/** Card curve type */
	private byte					curveCode;
	/** KeyPairGenerator */
	private KeyPairGenerator		keyPairGenerator;
	/** ECGenParameterSpec */
	private ECGenParameterSpec		paramSpec;
	/**
	 * Alias passed to PKI_CreateContainer; it stays null unless initialize received a
	 * GPKIAlgorithmParameterSpec.
	 */
	private String					alias			= null;
	/**
	 * Key codes are curve code times 100 plus the container number, and the private code adds 50;
	 * curve 7 with container 2 gives public 702 and private 752.
	 */
	private int						privateCode		= 0;
	private int						publicCode		= 0;

	/**
	 * Constructor method
	 */
	public GPKIECKeyPairGenerator()
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_ECKPG","Constructor");
		try
		{
			// This provider-backed generator never supplies key material; generateKeyPair reads
			// only the curve parameters from its output.
			keyPairGenerator = KeyPairGenerator.getInstance("EC", ProviderManager.getProviderName());
			/* Default Parameter Spec: secp256r1 */
			paramSpec = new ECGenParameterSpec("secp256r1");
			// These defaults (secp256r1, 256 bits, card curve 6) let generateKeyPair run without
			// initialize; all three fields must always change together.
			keySize = 256;
			curveCode = 6;
		}
		catch (RuntimeException e)
		{
			// unrecoverable reader error => rollback        
			GPKICryptoSession.recover();
			throw e;
		}
		catch (Exception e)
		{
			// unrecoverable reader error => rollback        
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads Container Point from Card
	 * 
	 * @param containerNumber byte container number
	 * @return ECPoint
	 */
	private static ECPoint loadContainerPoint(byte containerNumber)
	{
		byte[] data;
		try
		{
			/* Retrieve the container content from the card */
			data = GPKICryptoSession
					.getPkiService().PKI_GetContainer(GPKICryptoSession.getHandle(), containerNumber);
		}
		catch (Exception ex1)
		{
			throw new RuntimeException(ex1.toString());
		}

		// Null container data gives a null point, not an exception.
		if (data != null)
		{
			int offset = 0;

			byte[] encAffineX = null;
			byte[] encAffineY = null;
			byte vK_version = 0;

			/* Walk the tag/length records of the container */
			while (offset < data.length)
			{
				// Each record starts with a tag byte. Tag 3 is a fixed three-byte record whose
				// third byte is a version number, and that version decides whether later
				// coordinate records are read.
				if (data[offset] == 3)
				{
					vK_version = data[offset + 2];
					offset += 3;
				}
				else if (data[offset] == 1)
				{
					// Tags 1, 4 and 5 carry a one-byte length after the tag, so the record takes
					// length plus 2 bytes.
					offset += (data[offset + 1] + 2);
				}
				else if (data[offset] == 2)
				{
					// The length byte of tag 2 is shifted left by 4; a length byte of 3 skips (3
					// << 4) + 2 = 50 bytes.
					offset += ((data[offset + 1] << 4) + 2);
				}
				else if (data[offset] == 4)
				{
					// add 1 because affine x must be considered as positive value
					if (vK_version >= 6)
					{
						// The extra zero byte at index 0 keeps the coordinate positive when it
						// becomes a BigInteger; a 32-byte X becomes a 33-byte array starting with
						// 0. Coordinates are only kept when the version record read earlier is 6
						// or higher.
						encAffineX = new byte[data[offset + 1] + 1];
						ByteUtils.copyBytes(data, offset + 2, encAffineX, 1, data[offset + 1]);
						offset += (data[offset + 1] + 2);
					}
					else
					{
						offset += (data[offset + 1] + 2);
					}
				}
				else if (data[offset] == 5)
				{
					// add 1 because affine y must be considered as positive value
					if (vK_version >= 6)
					{
						encAffineY = new byte[data[offset + 1] + 1];
						ByteUtils.copyBytes(data, offset + 2, encAffineY, 1, data[offset + 1]);
						offset += (data[offset + 1] + 2);
					}
					else
					{
						offset += (data[offset + 1] + 2);
					}
				}
				else
				{
					// An unknown tag ends the walk; only the coordinates found so far are used.
					break;
				}
			}
			/* Update EC point with pubkey values */
			BigInteger affineX = ByteUtils.bytesToBigInteger(encAffineX);
			BigInteger affineY = ByteUtils.bytesToBigInteger(encAffineY);
			return new ECPoint(affineX, affineY);
		}
		return null;
	}

	/**
	 * Generates Key-pair
	 * 
	 * @return KeyPair
	 * @see KeyPairGeneratorSpi#generateKeyPair()
	 */
	@Override
	public KeyPair generateKeyPair()
	{
		try
		{
			GPKICryptoSession sess = GPKICryptoSession.getInstance();

			/* Create a new key pair container on the card */
			int err;
			// The card generates the key itself here, so the flag is false and no container data
			// is passed. GPKIECKeyFactory imports keys with true and the key bytes instead. The
			// returned byte is the new container number.
			byte n = 0;
			try
			{
				n = GPKICryptoSession
						.getPkiService().PKI_CreateContainer(GPKICryptoSession.getHandle(), this.alias,
								(byte) -1, false, this.curveCode, this.keySize, null);
				err = GPKICryptoSession.getPkiService().PKI_GetLastError();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.toString());
			}
			if (err == 0)
			{
				// Codes are only set after the card reports no error, so a failed creation leaves
				// the previous codes in place.
				this.publicCode = this.curveCode * 100 + n;
				this.privateCode = this.curveCode * 100 + 50 + n;
			}
			else
			{
				throw new RuntimeException("Engine error " + Integer.toHexString(err));
			}

			if (err != 0)
			{
				throw new RuntimeException("Engine error " + Integer.toHexString(err));
			}

			/* Load public in generated container */
			ECPoint ecPoint = loadContainerPoint(n);

			// The software pair is generated only so its ECParameterSpec can be read, and its keys
			// are then discarded. It was initialized with the same paramSpec, so the parameters
			// match the card curve.
			java.security.KeyPair keyPair = keyPairGenerator.generateKeyPair();

			ECParameterSpec params = ((ECPublicKey)keyPair.getPublic()).getParams();
			// Both keys share the same point and parameters; only their container codes differ.
			GPKIECKey.GpkiEcPublicKey pub = new GPKIECKey.GpkiEcPublicKey(this.keySize, params, ecPoint, sess,
					this.publicCode);
			GPKIECKey.GpkiEcPrivateKey prv = new GPKIECKey.GpkiEcPrivateKey(this.keySize, params, ecPoint, sess,
					this.privateCode);
			return new KeyPair(pub, prv);
		}
		catch (RuntimeException e)
		{
			// unrecoverable reader error => rollback        
			GPKICryptoSession.recover();
			throw e;
		}
		catch (Exception e)
		{
			// unrecoverable reader error => rollback
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param ecParam ECGenParameterSpec ecGenParameterSpec
	 * @param secureRandom SecureRandom (not used)
	 * @throws InvalidAlgorithmParameterException exception
	 */
	@Override
	public void initialize(AlgorithmParameterSpec ecParam, SecureRandom secureRandom)
			throws InvalidAlgorithmParameterException
	{
		try
		{
			if (ecParam instanceof GPKIAlgorithmParameterSpec)
			{
				// The wrapper is unwrapped first, so an alias-carrying spec is checked like a
				// plain ECGenParameterSpec.
				this.alias = ((GPKIAlgorithmParameterSpec)ecParam).getAlias();
				ecParam = ((GPKIAlgorithmParameterSpec)ecParam).getAlgorithmParameterSpec();
			}

			if (ecParam instanceof ECGenParameterSpec)
			{
				ECGenParameterSpec ecGenParameterSpec = (ECGenParameterSpec)ecParam;

				// Names match without regard to case ("P-384" matches "p-384") and are normalized
				// to the secp name before the software generator is initialized.
				if ((ecGenParameterSpec.getName().toLowerCase().equals("secp256r1"))
						|| (ecGenParameterSpec.getName().toLowerCase().equals("p-256")))
				{
					this.paramSpec = new ECGenParameterSpec("secp256r1");
					this.keySize = 256;
					this.curveCode = 6;
				}
				else if ((ecGenParameterSpec.getName().toLowerCase().equals("secp384r1"))
						|| (ecGenParameterSpec.getName().toLowerCase().equals("p-384")))
				{
					this.paramSpec = new ECGenParameterSpec("secp384r1");
					this.keySize = 384;
					this.curveCode = 7;
				}
				else if ((ecGenParameterSpec.getName().toLowerCase().equals("secp521r1"))
						|| (ecGenParameterSpec.getName().toLowerCase().equals("p-521")))
				{
					this.paramSpec = new ECGenParameterSpec("secp521r1");
					// keySize is 521 here. GPKIECKeyFactory rounds the same curve's field size up
					// to whole bytes, which gives 528.
					this.keySize = 521;
					this.curveCode = 8;
				}
				else
				{
					throw new InvalidAlgorithmParameterException(
							"Bad algorithm parameter: only NIST curves are supported (secp256r1, secp384r1, secp521r1, P-256, P-384, P-521)!");
				}

				// Re-initializing keeps the software generator's curve in step with keySize and
				// curveCode, and generateKeyPair relies on that.
				this.keyPairGenerator.initialize(this.paramSpec);
			}
			else
			{
				throw new InvalidAlgorithmParameterException("This AlgorithmParameterSpec is not supported");
			}
		}
		catch (InvalidAlgorithmParameterException e)
		{
			// fail => rollback        
			GPKICryptoSession.recover();
			throw e;
		}
		catch (RuntimeException e)
		{
			// unrecoverable reader error => rollback        
			GPKICryptoSession.recover();
			throw e;
		}
		catch (Exception e)
		{
			// unrecoverable reader error => rollback        
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param keysize Key size
	 * @param secureRandom SecureRandom (not used)
	 * @throws InvalidParameterException exception
	 */
	@Override
	public void initialize(int keysize, SecureRandom secureRandom) throws InvalidParameterException
	{
		try
		{
			// Only 256 and 384 match exactly. Any size of 521 or more selects secp521r1 (1024
			// does), while a size such as 300 is rejected.
			if (keysize == 256)
			{
				this.paramSpec = new ECGenParameterSpec("secp256r1");
				this.keySize = 256;
				this.curveCode = 6;
			}
			else if (keysize == 384)
			{
				this.paramSpec = new ECGenParameterSpec("secp384r1");
				this.keySize = 384;
				this.curveCode = 7;
			}
			else if (keysize >= 521)
			{
				this.paramSpec = new ECGenParameterSpec("secp521r1");
				this.keySize = 521;
				this.curveCode = 8;
			}
			else
			{
				throw new InvalidParameterException("Bad parameter : invalid key size!");
			}

			this.keyPairGenerator.initialize(this.paramSpec);
		}
		catch (InvalidParameterException e)
		{
			// fail => rollback        
			GPKICryptoSession.recover();
			throw e;
		}
		catch (RuntimeException e)
		{
			// unrecoverable reader error => rollback        
			GPKICryptoSession.recover();
			throw e;
		}
		catch (Exception e)
		{
			// unrecoverable reader error => rollback
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}
}
