/*
 * Defines a Binder contract for adding and removing processing-state listeners and for asking
 * whether a picture id or file path is being processed for a given processOPX value. A caller
 * turns an IBinder into this interface through Stub.asInterface, getting the local object in the
 * same process or a Proxy otherwise. The Proxy packs each call into a Parcel under a transaction
 * code; Stub.onTransact on the service side matches that code, reads the fields in the same order,
 * calls its own implementation and writes the reply.
 */
package com.ixlalor.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPictureProcessService extends IInterface {

    public void addOnProcessingStateChangedListener(OnProcessingStateChangedListener onProcessingStateChangedListener) throws RemoteException;
    public void removeOnProcessingStateChangedListener(OnProcessingStateChangedListener onProcessingStateChangedListener) throws RemoteException;
    public boolean isPictureProcessing(String pictudId, int processOPX) throws RemoteException;
    public boolean isFileProcessing(String filePath, int processOPX) throws RemoteException;

    /**
     * Subclassed by the service: the constructor registers this object under DESCRIPTOR, which is
     * what lets asInterface hand in-process callers the object itself instead of a Proxy.
     */
    public static abstract class Stub extends android.os.Binder implements IPictureProcessService {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; if queryLocalInterface yields an object of this
         * interface, calls go to it directly, otherwise a new Proxy is built and every call
         * becomes a Parcel transaction.
         */
        public static IPictureProcessService asInterface(android.os.IBinder binder) {
            android.os.IInterface iface;
            return binder == null ? null
                    : (((iface = binder.queryLocalInterface(DESCRIPTOR)) != null)
                    && ((iface instanceof IPictureProcessService))
                    ? ((IPictureProcessService) iface)
                    : new IPictureProcessService.Stub.Proxy(binder));
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token the Proxy wrote, so a Parcel sent under
         * another descriptor throws before any argument is read; codes not listed fall through to
         * Binder's default handling.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addOnProcessingStateChangedListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a raw binder and is wrapped through the listener
                    // type's own Stub.asInterface before being passed to the implementation.
                    OnProcessingStateChangedListener listener = OnProcessingStateChangedListener.Stub.asInterface(data.readStrongBinder());
                    this.addOnProcessingStateChangedListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeOnProcessingStateChangedListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnProcessingStateChangedListener listener = OnProcessingStateChangedListener.Stub.asInterface(data.readStrongBinder());
                    this.removeOnProcessingStateChangedListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isFileProcessing: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in the order the Proxy writes them, string then int;
                    // changing the order on only one side would misread the Parcel.
                    String filePath = data.readString();
                    int processOPX = data.readInt();
                    boolean processing = this.isFileProcessing(filePath, processOPX);
                    // writeNoException has to come before the result because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(processing ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPictureProcessing: {
                    data.enforceInterface(DESCRIPTOR);
                    String pictureId = data.readString();
                    int processOPX = data.readInt();
                    boolean processing = this.isPictureProcessing(pictureId, processOPX);
                    reply.writeNoException();
                    reply.writeInt(processing ? 1 : 0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must match on both ends; the Proxy and
         * onTransact share these constants, so renumbering one changes which method a peer's
         * request reaches.
         */
        static final int TRANSACTION_addOnProcessingStateChangedListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_removeOnProcessingStateChangedListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isFileProcessing = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isPictureProcessing = IBinder.FIRST_CALL_TRANSACTION + 3;
        /**
         * Sent as the interface token in every request and used as the key for attachInterface and
         * queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.ixlalor.media.IPictureProcessService";

        /**
         * Client side of the contract: each method obtains two Parcels, makes a blocking transact
         * with flags 0, and recycles both in finally, even when transact or readException throws.
         */
        private static class Proxy implements IPictureProcessService {

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void addOnProcessingStateChangedListener(OnProcessingStateChangedListener onProcessingStateChangedListener) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder instead of failing here.
                    data.writeStrongBinder((onProcessingStateChangedListener != null ? onProcessingStateChangedListener.asBinder() : null));
                    this.mRemote.transact(TRANSACTION_addOnProcessingStateChangedListener, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply in place of
                    // writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeOnProcessingStateChangedListener(OnProcessingStateChangedListener onProcessingStateChangedListener) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((onProcessingStateChangedListener != null ? onProcessingStateChangedListener.asBinder() : null));
                    this.mRemote.transact(TRANSACTION_removeOnProcessingStateChangedListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isFileProcessing(String filePath, int processOPX) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean processing = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePath);
                    data.writeInt(processOPX);
                    this.mRemote.transact(TRANSACTION_isFileProcessing, data, reply, 0);
                    reply.readException();
                    int value = reply.readInt();
                    // Any non-zero int counts as true, matching the 1 or 0 written by onTransact.
                    processing = value != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return processing;
            }

            @Override
            public boolean isPictureProcessing(String pictureId, int processOPX) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean processing = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pictureId);
                    data.writeInt(processOPX);
                    this.mRemote.transact(TRANSACTION_isPictureProcessing, data, reply, 0);
                    reply.readException();
                    int value = reply.readInt();
                    processing = value != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return processing;
            }

            /**
             * The binder given to the constructor; asBinder returns it, so the proxy is identified
             * by the remote object rather than by itself.
             */
            private IBinder mRemote;
        }
    }
}
