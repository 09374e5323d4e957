package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.CardUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * The GPKIECKeyFactory class is a subclass of KeyFactorySpi.
 * Subclass must be defined for each algorithm or type of key.
 * Methods must be defined to satisfy the requirements of
 * both the encoding/decoding and key conversion services.
 */
public class GPKIECKeyFactory extends KeyFactorySpi
{
	/** private key container code </b> */
	private int							containerCode	= 0;
	/** keyFactory </b> */
	private KeyFactory					keyFactory		= null;
	/** public point </b> */
	private ECPoint						publicPoint		= null;

	/**
	 * Constructor method
	 * 
	 * @param algorithm String algorithm
	 * @throws NoSuchAlgorithmException exception
	 * @throws NoSuchProviderException  exception
	 */
	protected GPKIECKeyFactory(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		// Any failure calls GPKICryptoSession.recover() before rethrowing, in every method of this
		// class.
		GPKICryptoSession.mLog.i("IDGo800_JCE_ECKF","Constructor");
		try
		{
			keyFactory = KeyFactory.getInstance(algorithm, ProviderManager.getProviderName());
		}
		catch (NoSuchAlgorithmException e)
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
	 * Generates private key
	 * 
	 * @param key KeySpec key
	 * @return Private key
	 * @throws InvalidKeySpecException exception
	 */
	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec key) throws InvalidKeySpecException
	{
		try
		{
			String keyAlias = null;

			if (key instanceof GPKIKeySpec)
			{
				keyAlias = ((GPKIKeySpec)key).getAlias();
				key = ((GPKIKeySpec)key).getKeySpec();
			}

			if (key instanceof ECPrivateKeySpec)
			{
				// Defaults to 256 bits; this value is kept when S is null, because then the size
				// is never taken from the public point.
				int keySize = 256;
				// The container is built from the point stored by the last engineGeneratePublic
				// call, so a public key must be generated on this factory first.
				if (this.publicPoint == null)
				{
					throw new InvalidKeySpecException("public key must be generated prior private key");
				}

				BigInteger ecPoint = ((ECPrivateKeySpec)key).getS();
				// A null S creates no container and falls through to the fixed code 650.
				if (ecPoint != null)
				{
					// A P-521 coordinate spans 66 bytes, so keySize becomes 528 here, not 521; the
					// >= 521 branch below accepts it.
					keySize = ((((ECPrivateKeySpec)key).getParams().getCurve().getField().getFieldSize() + 7) / 8) * 8;

					// Layout: 4-byte header, 4-byte coordinate length, then X, Y and S at
					// keySize/8 bytes each, e.g. 32*3+8 = 104 bytes for 256 bits.
					byte[] containerData = new byte[((int)(keySize / 8)) * 3 + 8];

					/* Container header value and card curve type depend on the key size */
					int header;
					int curve;
					if (keySize == 256)
					{
						header = 843793221;
						curve = 6;
					}
					else if (keySize == 384)
					{
						header = 877347653;
						curve = 7;
					}
					else if (keySize >= 521)
					{
						header = 910902085;
						curve = 8;
					}
					else
					{
						// Any size that is not 256, 384 or >= 521 falls back to the 256-bit header
						// and curve code.
						header = 843793221;
						curve = 6;
					}
					ByteUtils.copyBytes(ByteUtils.intToBytes(header), 0, containerData, 0, 4);
					ByteUtils.copyBytes(ByteUtils.intToBytes(keySize / 8), 0, containerData, 4, 4);
					/* Write public key */
					int offset = 8;
					// Each value is written at a fixed width of keySize/8 bytes, so every field
					// lands at a known offset.
					CardUtils.writeBigIntegerBytes(this.publicPoint.getAffineX(), containerData, offset, keySize / 8);
					offset += (keySize / 8);
					CardUtils
							.writeBigIntegerBytes(this.publicPoint.getAffineY(), containerData, offset, keySize / 8);
					/* Write private key */
					offset += (keySize / 8);
					CardUtils.writeBigIntegerBytes(ecPoint, containerData, offset, keySize / 8);

					int err;

					byte n;
					try
					{
						n = GPKICryptoSession
								.getPkiService().PKI_CreateContainer(GPKICryptoSession.getHandle(), keyAlias,
										(byte) -1, true, (byte) curve, keySize,
										containerData);
						// The error is read from the service right after the call; n is used only
						// when this returns 0.
						err = GPKICryptoSession.getPkiService().PKI_GetLastError();
					}
					catch (Exception ex1)
					{
						throw new RuntimeException(ex1.toString());
					}
					if (err != 0)
					{
						throw new RuntimeException("Engine error " + Integer.toHexString(err));
					}
					else
					{
						// Private container codes are curve*100 + 50 + container number, e.g.
						// curve 6, container 2 gives 652; public codes omit the +50.
						this.containerCode = curve * 100 + 50 + n;
					}
				}
				else
				{
					this.containerCode = 650;
				}
				/* Wrap the container in a private key */

				GPKICryptoSession sess = GPKICryptoSession.getInstance();
				return new GPKIECKey.GpkiEcPrivateKey(keySize, ((ECPrivateKeySpec)key).getParams(), this.publicPoint,
						sess, this.containerCode);
			}
			throw new InvalidKeySpecException("This KeySpec is not supported");
		}
		catch (InvalidKeySpecException e)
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
	 * Generates Public key
	 * 
	 * @param key KeySpec key
	 * @return Public key
	 * @throws InvalidKeySpecException exception
	 */
	@Override
	protected PublicKey engineGeneratePublic(KeySpec key) throws InvalidKeySpecException
	{
		try
		{
			if (key instanceof GPKIKeySpec)
			{
				key = ((GPKIKeySpec)key).getKeySpec();
			}

			if (key instanceof ECPublicKeySpec)
			{
				// Called only to have the platform factory reject an invalid spec; its result is
				// discarded.
				keyFactory.generatePublic(key);

				this.containerCode = 600;

				// Saved so that a later engineGeneratePrivate on this factory can pair with this
				// point.
				this.publicPoint = ((ECPublicKeySpec)key).getW();

				GPKICryptoSession sess = GPKICryptoSession.getInstance();

				int keySize = 256;
				keySize = ((((ECPublicKeySpec)key).getParams().getCurve().getField().getFieldSize() + 7) / 8) * 8;
				// Sizes other than 256, 384 or >= 521 keep the code 600 set above.
				if (keySize == 256)
				{
					this.containerCode = 600;
				}
				else if (keySize == 384)
				{
					this.containerCode = 700;
				}
				else if (keySize >= 521)
				{
					this.containerCode = 800;
				}

				return new GPKIECKey.GpkiEcPublicKey(keySize, ((ECPublicKeySpec)key).getParams(), this.publicPoint, sess,
						this.containerCode);
			}
			throw new InvalidKeySpecException("This KeySpec is not supported");
		}
		catch (InvalidKeySpecException e)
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
	 * Gets Key's specification
	 * 
	 * @param key KeySpec key
	 * @param keySpec Class keySpec
	 * @return KeySpec
	 * @throws InvalidKeySpecException exception
	 */
	@Override
	protected KeySpec engineGetKeySpec(Key key, @SuppressWarnings("rawtypes") Class keySpec)
			throws InvalidKeySpecException
	{
		try
		{
			// Delegates to the platform EC factory; card-backed keys get no special handling here.
			return keyFactory.getKeySpec(key, keySpec);
		}
		catch (InvalidKeySpecException e)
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
	 * Translates key
	 * 
	 * @param key Key -to translate-
	 * @return Key key
	 * @throws InvalidKeyException exception
	 */
	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		try
		{
			return keyFactory.translateKey(key);
		}
		catch (InvalidKeyException e)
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
	 * The EC class is a subclass of GPKIECKeyFactory
	 * for Elliptic Curve Cryptography algorithm (ECC).
	 */
	public static class EC extends GPKIECKeyFactory
	{
		/**
		 * Constructor method
		 * 
		 * @throws NoSuchAlgorithmException exception
		 * @throws NoSuchProviderException  exception
		 */
		public EC() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("EC");
		}
	}
}
