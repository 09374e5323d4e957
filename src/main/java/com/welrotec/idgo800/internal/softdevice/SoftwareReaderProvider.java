package com.welrotec.idgo800.internal.softdevice;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.idgo800.GMMDiscoveryService;

/**
 * A {@code SoftwareReaderProvider} provides access to the software device.
 */
public final class SoftwareReaderProvider implements ReaderProvider {
	/**
	 * The descriptor is built once per instance and has no extra capability map.
	 */
	private ReaderInfo2 info = new ReaderInfo2(getClass().getSimpleName(), "3100", "Example Vendor",
			"Software Device", null);

	// Lifecycle
	@Override
	public void initialize() throws GMMException {
		// do nothing
	}

	@Override
	public void release() throws GMMException {
		// do nothing
	}

	@Override
	public void open() {
		// do nothing
	}

	@Override
	public void close() {
		// do nothing
	}

	// Working with cards
	@Override
	public Card2 findCard(byte[] readerId) {
		// The readerId is ignored, so every lookup returns the single shared software device.
		return GMMDiscoveryService.getSoftwareDevice();
	}

	// Getting information
	@Override
	public ReaderInfo2 getDescriptor() {
		return info;
	}

	@Override
	public Card2[] getCards() {
		// This always returns a one-element array, even when the device is absent.
		return new Card2[] { GMMDiscoveryService.getSoftwareDevice() };
	}

	// Listener
	@Override
	public void addListener(ReaderListener listener) {
		// do nothing
	}

	@Override
	public void removeListener(ReaderListener listener) {
		// do nothing
	}
}
