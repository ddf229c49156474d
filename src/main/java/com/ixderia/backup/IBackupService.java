/*
 * Declares the four calls of the backup service and carries them between processes over Binder. A
 * caller gets an IBackupService from asInterface, which is either the service object itself or a
 * Proxy. The Proxy writes the interface token and any argument into a Parcel and transacts.
 * Stub.onTransact on the service side checks the token, calls the matching method and writes the
 * reply. Both sides must agree on DESCRIPTOR, on the transaction codes, and on the order in which
 * each call's values are written and read.
 */
package com.ixderia.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the key and settings backup service, in the form the AIDL compiler gives.
 */
public interface IBackupService extends IInterface {

    int backup(String cloudFolder) throws RemoteException;

    int restore(String cloudFolder) throws RemoteException;

    String getErrorMessage() throws RemoteException;

    String getInfoMessage() throws RemoteException;

    abstract class Stub extends Binder implements IBackupService {
        /**
         * Interface token: the proxy writes it before every call and enforceInterface checks it.
         * It is also the answer to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.ixderia.backup.IBackupService";

        /**
         * Proxy and onTransact both switch on these codes, counted up from FIRST_CALL_TRANSACTION,
         * so both sides must see the same numbers.
         */
        static final int TRANSACTION_backup = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_restore = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getErrorMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getInfoMessage = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process, which asInterface relies on.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, otherwise a proxy.
         */
        public static IBackupService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process, calls go straight to the object with no parceling.
            if (local instanceof IBackupService) {
                return (IBackupService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the descriptor query without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_backup: {
                    // enforceInterface throws SecurityException when the token does not match, so
                    // a call meant for another interface never reaches backup.
                    data.enforceInterface(DESCRIPTOR);
                    int result = backup(data.readString());
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_restore: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = restore(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getErrorMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getErrorMessage();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getInfoMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getInfoMessage();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    // Any other code goes to Binder, which handles the system transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBackupService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy itself.
                return mRemote;
            }

            @Override
            public int backup(String cloudFolder) throws RemoteException {
                return callWithString(TRANSACTION_backup, cloudFolder);
            }

            @Override
            public int restore(String cloudFolder) throws RemoteException {
                return callWithString(TRANSACTION_restore, cloudFolder);
            }

            @Override
            public String getErrorMessage() throws RemoteException {
                return callForString(TRANSACTION_getErrorMessage);
            }

            @Override
            public String getInfoMessage() throws RemoteException {
                return callForString(TRANSACTION_getInfoMessage);
            }

            /**
             * Shared by backup and restore: one string goes out and one int comes back. Flags of 0
             * make this a blocking two-way call.
             */
            private int callWithString(int code, String argument) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(argument);
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service wrote into the reply, before the
                    // result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool on every path, including a RemoteException
                    // thrown by transact.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by the two message getters: nothing follows the token, and a string comes
             * back.
             */
            private String callForString(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
