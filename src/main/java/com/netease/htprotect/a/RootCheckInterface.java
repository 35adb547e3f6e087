/*
 * Defines a two-method Binder interface, in the standard AIDL stub-and-proxy form, for asking
 * whether the device is rooted and for triggering a root check. A service subclasses RootCheckStub
 * and implements both methods; a client passes the IBinder it receives to asInterface and calls
 * the returned object. Proxy calls are marshalled into Parcels tagged with DESCRIPTOR and a
 * numbered transaction code, which onTransact on the stub side decodes and dispatches. Both sides
 * must therefore agree on the descriptor string and on the code numbering.
 */
package com.netease.htprotect.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RootCheckInterface extends IInterface {

    boolean isRooted() throws RemoteException;

    void checkRoot() throws RemoteException;

    abstract class RootCheckStub extends Binder implements RootCheckInterface {

        /**
         * Interface token written by the proxy and checked by the stub; enforceInterface rejects a
         * call whose token differs.
         */
        private static final String DESCRIPTOR = "com.netease.htprotect.bundle.IRootCheckInterface";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; reordering them changes which method a
         * given remote call reaches.
         */
        static final int TRANSACTION_isRooted = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_checkRoot = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public RootCheckStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a RootCheckInterface,
         * generating a proxy if needed.
         */
        public static RootCheckInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process yields the stub itself, so calls skip marshalling; a
            // remote binder has no local interface and is wrapped in a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RootCheckInterface))) {
                return ((RootCheckInterface) iin);
            }
            return new RootCheckProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isRooted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isRooted();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, which the proxy
                    // turns back into true for any nonzero value.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_checkRoot: {
                    data.enforceInterface(DESCRIPTOR);
                    this.checkRoot();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    break;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that turns each method call into a synchronous transact on
         * the remote binder.
         */
        private static class RootCheckProxy implements RootCheckInterface {

            private IBinder remote;

            RootCheckProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public boolean isRooted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call two-way, blocking until the stub has written its
                    // reply.
                    remote.transact(RootCheckStub.TRANSACTION_isRooted, data, reply, 0);
                    // Rethrows an exception the remote side recorded in the reply; after
                    // writeNoException it reads the marker and continues.
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    // Parcels come from a pool, so both are recycled even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void checkRoot() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(RootCheckStub.TRANSACTION_checkRoot, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
