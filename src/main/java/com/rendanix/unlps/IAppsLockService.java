/*
 * Binder interface with two calls, onStart and onStop, neither taking arguments nor returning
 * values. It follows the standard AIDL stub/proxy pattern. Stub is the receiving side: it decodes
 * incoming transaction codes and calls the matching abstract method. Proxy is the calling side: it
 * writes the interface token, sends the code over the remote binder and rethrows any exception
 * written back. asInterface picks between them, returning the local object when the binder lives
 * in the same process.
 */
package com.rendanix.unlps;

import android.os.IBinder;
import android.os.RemoteException;

public interface IAppsLockService extends android.os.IInterface {
    public abstract static class Stub extends android.os.Binder implements com.rendanix.unlps.IAppsLockService {
        /**
         * Written by Proxy and checked by enforceInterface in onTransact; both sides must use the
         * same string or calls are rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.rendanix.unlps.IAppsLockService";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.rendanix.unlps.IAppsLockService interface,
         * generating a proxy if needed.
         */
        public static com.rendanix.unlps.IAppsLockService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only for a binder in this process, so local
            // callers skip the parcel round trip.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.rendanix.unlps.IAppsLockService))) {
                return ((com.rendanix.unlps.IAppsLockService) iin);
            }
            return new com.rendanix.unlps.IAppsLockService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's interface query with the descriptor string.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onStart: {
                    // Rejects a parcel whose token does not match DESCRIPTOR before the method
                    // runs.
                    data.enforceInterface(descriptor);
                    this.onStart();
                    // Writing no exception lets the proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStop: {
                    data.enforceInterface(descriptor);
                    this.onStop();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Codes are assigned in declaration order from FIRST_CALL_TRANSACTION; Stub and Proxy must
         * agree on them.
         */
        static final int TRANSACTION_onStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onStop = (IBinder.FIRST_CALL_TRANSACTION + 1);

        private static class Proxy implements com.rendanix.unlps.IAppsLockService {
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
            public void onStart() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onStart, _data, _reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Parcels come from a pool and are returned in finally, so a RemoteException
                    // does not leak them.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStop() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onStop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;
}
