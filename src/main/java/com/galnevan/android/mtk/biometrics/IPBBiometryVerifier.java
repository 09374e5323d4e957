/*
 * Carries two boolean verification calls across a Binder connection, each taking a query template,
 * a reference (a second template or a finger), a reserved string and an error object used as an
 * out-parameter. Callers get an implementation through Stub.asInterface: a service in the same
 * process is used directly, otherwise Proxy writes the arguments into a Parcel and transacts.
 * Stub.onTransact on the service side reads the arguments back, calls the implementation, then
 * writes the result and the error into the reply. For each call, the write order in Proxy and the
 * read order in onTransact must stay identical.
 */
package com.galnevan.android.mtk.biometrics;

public interface IPBBiometryVerifier extends android.os.IInterface {

	public static abstract class Stub extends android.os.Binder implements com.galnevan.android.mtk.biometrics.IPBBiometryVerifier {
		private static final java.lang.String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBBiometryVerifier";

		/**
		 * Transaction codes count up from FIRST_CALL_TRANSACTION. Proxy and onTransact both use
		 * these constants, so a call reaches the matching case only while both sides agree on the
		 * numbering.
		 */
		static final int TRANSACTION_verifyTemplate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_verifyTemplateSmartcard = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.galnevan.android.mtk.biometrics.IPBBiometryVerifier
		 * interface, generating a proxy if needed.
		 */
		public static com.galnevan.android.mtk.biometrics.IPBBiometryVerifier asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A local match skips parceling entirely; otherwise the binder is wrapped in a Proxy
			// that forwards each call through transact.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.galnevan.android.mtk.biometrics.IPBBiometryVerifier))) {
				return ((com.galnevan.android.mtk.biometrics.IPBBiometryVerifier) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			// Answers the framework's descriptor query, so a client can check which interface this
			// binder serves.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_verifyTemplate: {
				// Checks the interface token that Proxy writes first, and throws if it names
				// another interface.
				data.enforceInterface(DESCRIPTOR);
				PBBiometryTemplate _arg0;
				// Each parcelable argument is preceded by an int flag: 0 means the caller passed
				// null, and anything else means the object's fields follow.
				if ((0 != data.readInt())) {
					_arg0 = PBBiometryTemplate.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				PBBiometryTemplate _arg1;
				if ((0 != data.readInt())) {
					_arg1 = PBBiometryTemplate.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				java.lang.String _arg2;
				_arg2 = data.readString();
				// The caller's error object never travels in the request; a fresh one is filled by
				// the implementation and sent back in the reply.
				BiometryErrorCode error = new BiometryErrorCode();
				boolean _result = this.verifyTemplate(_arg0, _arg1, _arg2, error);
				// The reply layout is the no-exception header, the result as 1 or 0, a flag, and
				// then the error's fields.
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));

				// The flag is always 1 here, so the reply always carries the error's fields and
				// the caller's error object is always read from it.
				int rvalue = 1;

				reply.writeInt(rvalue);
				error.writeToParcel(reply, rvalue);
				return true;
			}
			// Uses the same layout as verifyTemplate, except that the second argument is a
			// PBBiometryFinger.
			case TRANSACTION_verifyTemplateSmartcard: {
				data.enforceInterface(DESCRIPTOR);
				PBBiometryTemplate _arg0;
				if ((0 != data.readInt())) {
					_arg0 = PBBiometryTemplate.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				PBBiometryFinger _arg1;
				if ((0 != data.readInt())) {
					_arg1 = PBBiometryFinger.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				java.lang.String _arg2;
				_arg2 = data.readString();
				BiometryErrorCode error = new BiometryErrorCode();
				boolean _result = this.verifyTemplateSmartcard(_arg0, _arg1, _arg2, error);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));

				int rvalue = 1;

				reply.writeInt(rvalue);
				error.writeToParcel(reply, rvalue);
				return true;
			}
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Runs in the caller's process and holds only the remote binder; each call builds a fresh
		 * request and reply.
		 */
		private static class Proxy implements com.galnevan.android.mtk.biometrics.IPBBiometryVerifier {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean verifyTemplate(PBBiometryTemplate queryTemplate, PBBiometryTemplate referenceTemplate, java.lang.String reserved,
					BiometryErrorCode error) throws android.os.RemoteException {
				// Parcels come from a shared pool and are returned in the finally block, including
				// when transact or readException throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((queryTemplate != null)) {
						_data.writeInt(1);
						queryTemplate.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((referenceTemplate != null)) {
						_data.writeInt(1);
						referenceTemplate.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(reserved);
					mRemote.transact(Stub.TRANSACTION_verifyTemplate, _data, _reply, 0);
					// Rethrows an exception that the service side wrote in place of
					// writeNoException, before any result is read.
					_reply.readException();
					_result = (0 != _reply.readInt());

					// A nonzero flag means the error's fields follow; on 0 the caller's error
					// object is left as it was passed in.
					int rvalue = _reply.readInt();

					if (rvalue != 0) {
						error.readFromParcel(_reply);
					}

				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Mirrors verifyTemplate, but writes a finger instead of a second template.
			 */
			@Override
			public boolean verifyTemplateSmartcard(PBBiometryTemplate queryTemplate, PBBiometryFinger referenceFinger, java.lang.String reserved,
					BiometryErrorCode error) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((queryTemplate != null)) {
						_data.writeInt(1);
						queryTemplate.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((referenceFinger != null)) {
						_data.writeInt(1);
						referenceFinger.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(reserved);
					mRemote.transact(Stub.TRANSACTION_verifyTemplateSmartcard, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());

					int rvalue = _reply.readInt();

					if (rvalue != 0) {
						error.readFromParcel(_reply);
					}

				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	/**
	 * The error argument is filled in on return rather than read. Through Proxy it must be
	 * non-null, because the reply's error fields are read into it.
	 */
	public boolean verifyTemplate(PBBiometryTemplate queryTemplate, PBBiometryTemplate referenceTemplate, java.lang.String reserved,
			BiometryErrorCode error) throws android.os.RemoteException;

	public boolean verifyTemplateSmartcard(PBBiometryTemplate queryTemplate, PBBiometryFinger referenceFinger, java.lang.String reserved,
			BiometryErrorCode error) throws android.os.RemoteException;
}
