/*
 * Streaming cipher contract: open with CryptoSettings, start in a CryptoMode, feed data through
 * update and finish with doFinal; the size methods let callers size output buffers beforehand.
 */
package com.welrotec.securestorage.sdk;

public interface CryptoHelper {
	
	public void open(CryptoSettings settings) throws SecureStorageException;

	public void close();
	
	public void start(CryptoMode mode) throws SecureStorageException;
	
	public int update(byte[] input, int offset, int len, byte[] output, int outOffset) throws SecureStorageException;
	
	public int doFinal(byte[] buffer, int bufferOffset) throws SecureStorageException;
	
	public int getUpdateOutputSize(int len);
	
	public int getOutputSize(int len);
	
	public void reset() throws SecureStorageException;
	
	public boolean isOpen();
}
