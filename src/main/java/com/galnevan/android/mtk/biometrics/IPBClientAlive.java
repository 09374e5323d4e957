/*
 * Binder stub with no methods. The client hands it to ISmartCard.establishContext, and the
 * constructor's attachInterface registers it under DESCRIPTOR for queryLocalInterface.
 */
package com.galnevan.android.mtk.biometrics;

/**
 * Binder with no calls, handed to the service so it can watch the client for death.
 */
public interface IPBClientAlive extends android.os.IInterface {

	public static abstract class Stub extends android.os.Binder implements IPBClientAlive {
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBClientAlive";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}
	}
}
