/*
 * Encrypts and decrypts byte streams with AES in CBC mode and ISO 7816-4 padding, using a master
 * key from a SecureFileStore named after the key name. Calls must follow an order: open stores the
 * settings and sets opened, start loads the key and sets ready, update feeds bytes, and doFinal
 * finishes the stream and normally clears ready, so another start is needed. close clears the
 * store and both flags, and reset destroys the store before closing. Exception messages are built
 * at run time by decode from the byte table.
 */
package util.obsulate.keystore;

import com.welrotec.securestorage.sdk.CryptoHelper;
import com.welrotec.securestorage.sdk.CryptoMode;
import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.SecureStorageException;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.ISO7816d4Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import util.obsulate.crypto.IvSource;
import util.obsulate.bytes.ByteArrays;

public final class SecureStorageCipher implements CryptoHelper
{
    private static int seed = 210;
    /**
     * decode starts from a base byte and adds consecutive entries from here, so each entry acts as
     * a step; changing one entry alters every message whose walk crosses it.
     */
    private static final byte[] table = {
        78, 65, -50, 82, 36, 11, -12, -3, 13, -82, 79, -1, -9, -69, 79, -9, -70, 89, -10,
        6, -3, -82, 80, -15, 17, -17, 12, -8, 15, -15, 13, 1, -83, 73, 10, -83, 69, 8, 3, 4, 5, -89, 79, 3, -82, 78,
        7, -9, 0, 37, 8, -21, 11, -3, -5, -68, 79, 3, -82, 78, 7, -9, 0, -76, 67, 15, 7, -9, 4, -5, -79, 83, -14,
        15, 0, -11, 5, -7, 12, -69, -14, 0, 53, 30, -14, -69, 35, 47, 7, -9, 4, -5, -28, 18, 15, 0, -11, 5, -7, 12,
        -69, 20, 51, -12, 3, -8, 1, 13, -82, 84, -5, -79, 66, 19, -12, 3, -8, -68, 73, 11, -83, 18, 14, 0, -10, 6,
        -1, -78, 73, 10, -83, 78, 1, 5, -84, 79, 1, -11, 9, -64, -14, 48, 28, -7, -4, 18, -14, -69, 67, -2, 11, 0,
        -76, 84, -12, -3, -69, 79, 1, -11, 9, -78, 77, -8, 15, -12, 7, -11, 37, 8, -21, 11, -3, -5, -68, 68, -3, 19,
        -19, -65, 76, -7, 9, -7, 13, -12, -60, -12, 80, -4, -7, -4, 18, -14, -69, 67, 5, -3, -2, 8, -75, 89, -10, 6,
        -3, -82, 73, 5, 2, 5, -1, 30, 7, -16, 5, -7, -71, 84, -5, -79, 79, 1, -11, 9, -78, 65, 11, 6, -13, -4, 3,
        21, -89, 79, 1, -11, 9, -9, -1, -68, 83, -14, 14, 0, -10, 6, -1, -64, -14, 48, 28, -7, -4, 18, -14, -69, 67,
        9, 3, 4, -14, -69, 70, 3, 9, 1, 1, -84, 84, -12, -3, -69, 83, -14, 14, 0, -10, 6, -1, 5, 23, 33, -11, 13,
        -17, 19, -11, 6, -1, -78, 73, 10, -83, 78, 1, 5, -84, 83, 1, -19, 17, 2, -15, -1, -54, -14, 48, 28, -7, -4,
        18, -14, -69, 67, -2, 11, 0, -76, 84, -12, -3, -69, 83, 1, -19, 17, 2, -84, 77, -8, 15, -12, 7, -11, 36, 11,
        -12, -3, 13, -82, 84, -12, -3, -69, 67, 6, 7, -8, -3, 13, -82, 84, -15, 19, -4, -84, 79, 3, -82, 68, 1, -2,
        15, 7, -9, 4, -11, 6, -1, -78, 75, -6, 20, -89, 73, 10, -83, 73, 5, 8, -21, 11, -3, -5};
    /**
     * Guards the check-and-save in open and the destroy-and-close in reset.
     */
    private final Object lock = new Object();
    private final SecureFileStore vault;
    private final String keyName;
    /**
     * Set by start and cleared by doFinal (in most outcomes), close and the start of the next
     * start call.
     */
    private boolean ready;
    private boolean opened;
    private final PaddedBufferedBlockCipher cipher;

    /**
     * Throws IllegalArgumentException for a null or whitespace-only name, so the vault name always
     * has a non-blank suffix.
     */
    public SecureStorageCipher(String name)
    {
        if ((name == null) || (name.trim().length()==0))
            throw new IllegalArgumentException(decode(table[208], table[11], (byte)(table[11] & 0x2B)));
        PaddedBufferedBlockCipher cipher0 = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new ISO7816d4Padding());
        this.cipher = cipher0;
        this.keyName = name;
        // keyName must already be assigned here, because buildKeyName appends it.
        this.vault = new SecureFileStore(buildKeyName());
    }

    @Override
    public final int update(byte[] input, int offset, int inLen, byte[] output, int outOffset) throws SecureStorageException 
    {
        return this.processUpdate(input, offset, inLen, output, outOffset);
    }

    /**
     * Checks run in order: open, ready, non-null, input bounds, then output room. For example,
     * input length 10, offset 4 and inLen 7 need 11 bytes and are rejected; inLen 0 skips the
     * input length test.
     */
    private int processUpdate(byte[] input, int offset, int inLen, byte[] output, int outOffset) throws SecureStorageException
    {
        this.checkOpen();
        this.checkReady();
        requireNonNull(input, output);
        if ((inLen < 0) || (offset < 0) || (inLen > 0 && input.length < offset + inLen))
            throw new SecureStorageException(decode(table[19], (short)163, 41));
        // The cipher holds back partial 16-byte blocks, so the size it can emit may be smaller
        // than inLen.
        int requiredSize = this.getUpdateOutputSize(inLen);
        // An outOffset equal to output.length is rejected even when nothing would be written;
        // doFinal allows that case.
        if ((output.length <= outOffset) || (requiredSize > 0 && output.length < requiredSize + outOffset))
            throw new SecureStorageException(decode(table[19], (short)163, 41));
            
        try
        {
            // Returns how many bytes were written at outOffset.
            return this.cipher.processBytes(input, offset, inLen, output, outOffset);
        }
        catch (IllegalStateException e)
        {
            throw new SecureStorageException(decode(table[26], (short)276, table[102]));
        }
        catch (DataLengthException dle)
        {
            throw new SecureStorageException(decode(table[19], (short)163, 41));
        }
    }

    @Override
    public final int doFinal(byte[] output, int outOffset) throws SecureStorageException 
    {
        return this.processFinal(output, outOffset);
    }

    /**
     * Unlike update, an outOffset equal to output.length passes here; a buffer too short for the
     * final block surfaces as DataLengthException from the cipher.
     */
    private int processFinal(byte[] output, int outOffset) throws SecureStorageException
    {
        this.checkOpen();
        this.checkReady();
        requireNonNull(output);
        if ((outOffset < 0) || (output.length < outOffset))
        {
            throw new SecureStorageException(decode(table[19], (short)163, 41));
        }
        // ready is cleared on success, on unexpected errors and on a length error, but kept when another cipher error is reported
        boolean resetReady = true;
        try
        {
            int processed;
            try
            {
                // On encryption this writes the padded final block; on decryption it removes the
                // padding and returns the plain length.
                processed = this.cipher.doFinal(output, outOffset);
            }
            catch (IllegalStateException ise)
            {
                resetReady = false;
                throw new SecureStorageException(decode(table[26], (short)276, table[102]));
            }
            catch (DataLengthException dle)
            {
                // The cipher has discarded its buffered data, so ready is cleared and a new start is needed.
                throw new SecureStorageException(decode(table[19], (short)163, 41));
            }
            catch (InvalidCipherTextException ice)
            {
                resetReady = false;
                throw new SecureStorageException(decode(table[208], (short)329, table[141]));
            }
            return processed;
        }
        finally 
        {
            // Runs after the return as well, so a successful finish always needs a new start.
            if (resetReady) this.ready = false;
        }
    }

    @Override
    public final boolean isOpen()
    {
        return this.opened;
    }

    /**
     * Gives the same store name for the same key name, so the constructor and open address the
     * same entry.
     */
    private String buildKeyName()
    {
        byte first = table[48];
        return decode(first, (short)(first | 0x112), table[48]).concat(String.valueOf(this.keyName));
    }

    private void checkOpen() throws SecureStorageException
    {
        if (!this.opened)
        {
            byte first = (byte)-table[213];
            throw new SecureStorageException(decode(first, (short)(first | 0x64), 45));
        }
    }

    private void checkReady() throws SecureStorageException
    {
        if (!this.ready) throw new SecureStorageException(decode(table[26], (short)276, table[102]));
    }

    /**
     * Stops at the first null and throws IllegalArgumentException, not the declared checked
     * exception.
     */
    private static void requireNonNull(Object ... objects) throws SecureStorageException
    {
        for (Object item : objects)
        {
            if (item == null) throw new IllegalArgumentException(decode(table[208], table[11], (byte)(table[11] & 0x2B)));
        }
    }

    /**
     * Only StorageSettings is accepted, checked before the opened flag. A second caller that
     * passes the outer check but finds opened set inside the lock returns without saving or
     * throwing.
     */
    @Override
    public final void open(CryptoSettings settings) throws SecureStorageException
    {
        if (!(settings instanceof StorageSettings))
        {
            throw new IllegalArgumentException(decode(table[19], (short)44, table[262]));
        }
        if (this.opened)
        {
            throw new SecureStorageException(decode(table[24], (short)(seed-4), table[112]));
        }
        synchronized (this.lock)
        {
            if (!this.opened)
            {
                this.vault.saveWithSettings(buildKeyName(), settings);
                this.opened = true;
            }
        }
    }

    @Override
    public final void start(CryptoMode mode) throws SecureStorageException
    {
        // Cleared first so that a failure in checkOpen, the key lookup or init leaves the cipher
        // unusable until a successful start.
        this.ready = false;
        this.checkOpen();
        requireNonNull(mode);
        KeyParameter keyParam = new KeyParameter(this.vault.getMasterKey());
        // Every start uses the same constant IV: the IV is neither stored nor passed, so decryption
        // must start from the IV that encryption used.
        byte[] iv = IvSource.fixedIv();
        ParametersWithIV ivParams = new ParametersWithIV(keyParam, iv);
        ByteArrays.wipe(iv); // wipe the local IV copy

        // Only ENCRYPT selects encryption; every other mode initialises for decryption.
        boolean arg = mode == CryptoMode.ENCRYPT;
        this.cipher.init(arg, ivParams);
        this.ready = true;
    }

    @Override
    public final int getOutputSize(int inLen) 
    {
        return this.cipher.getOutputSize(inLen);
    }

    @Override
    public final int getUpdateOutputSize(int inLen) 
    {
        return this.cipher.getUpdateOutputSize(inLen);
    }

    @Override
    public final void close() 
    {
        // Does nothing when not open, so repeated calls are harmless.
        if (this.opened)
        {
            vault.clear();
            this.opened = false;
            this.ready = false;
        }
    }

    @Override
    public final void reset() 
    {
        synchronized (this.lock)
        {
            // Destroys the store even when not open; close then runs only if opened is still set.
            SecureFileStore store = this.vault;
            buildKeyName();
            store.destroy();
            this.close();
        }
    }

    /**
     * Produces len + 3 bytes: the first is ctor + 67 and each later byte adds the next table
     * entry, starting at table[salt + 5]. With len 2, it builds 5 bytes from table[salt + 5] to
     * table[salt + 8]. Each byte becomes one character with a zero high byte, and the string is
     * interned.
     */
    private static String decode(byte ctor, short salt, int len)
    {
        len += 3;
        byte[] buffer = new byte[len];
        int j = 0;
        int sumA = ctor + 67;
        salt += 4;
        do {
            buffer[j] = (byte)sumA;
            if (++j == len) break;
            sumA += table[++salt];
        } while (true);
        return new String(buffer, 0).intern();
    }
}
