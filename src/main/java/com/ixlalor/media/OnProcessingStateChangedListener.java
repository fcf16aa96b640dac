/*
 * Delivers two processing callbacks, a start and an end, across process boundaries through Android
 * Binder, each carrying a picture id, a file path and an int of flags. A caller gets a listener
 * from asInterface: the Stub itself when it lives in the same process, or a Proxy that packs the
 * arguments into a Parcel. Stub.onTransact unpacks them in the same order and calls the matching
 * method on the implementation.
 */
package com.ixlalor.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnProcessingStateChangedListener extends IInterface{
	
	public static abstract class Stub extends Binder implements OnProcessingStateChangedListener{
		
		/**
		 * Proxy writes this token into every call and onTransact checks it with enforceInterface,
		 * so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.ixlalor.media.OnProcessingStateChangedListener";
		
		/**
		 * Proxy and Stub must agree on these codes: onStart is the first call code and onEnd the
		 * next.
		 */
		static final int TRANSACTION_onStart = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onEnd = IBinder.FIRST_CALL_TRANSACTION + 1;
		
		public Stub(){
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null; a same-process Stub is returned directly, so its methods run
		 * without marshalling.
		 */
		public static OnProcessingStateChangedListener asInterface(IBinder obj){
			if(obj == null){
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if(iface != null && iface instanceof OnProcessingStateChangedListener){
				return (OnProcessingStateChangedListener)iface;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code){
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onStart:{
				data.enforceInterface(DESCRIPTOR);
				// The reads must follow the Proxy's write order: two strings, then one int.
				String pictureId = data.readString();
				String filePath = data.readString();
				int stateFlags = data.readInt();
				this.onStart(pictureId, filePath, stateFlags);
				return true;
			}
			case TRANSACTION_onEnd:{
				data.enforceInterface(DESCRIPTOR);
				String pictureId = data.readString();
				String filePath = data.readString();
				int stateFlags = data.readInt();
				this.onEnd(pictureId, filePath, stateFlags);
				return true;
			}
			// Unknown codes go to Binder's default handling.
			default:{
				return super.onTransact(code, data, reply, flags);
			}
			}
		}
		
		private static class Proxy implements OnProcessingStateChangedListener{
			
			private IBinder mRemote;
			
			Proxy(IBinder remote){
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onStart(String pictureId, String filePath, int flags) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(pictureId);
					_data.writeString(filePath);
					_data.writeInt(flags);
					// A one-way call with no reply Parcel returns without waiting for the remote
					// method to run.
					this.mRemote.transact(TRANSACTION_onStart, _data, null, IBinder.FLAG_ONEWAY);
				}finally{
					// The finally block recycles the Parcel even when transact throws.
					_data.recycle();
				}
			}

			@Override
			public void onEnd(String pictureId, String filePath, int flags) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(pictureId);
					_data.writeString(filePath);
					_data.writeInt(flags);
					this.mRemote.transact(TRANSACTION_onEnd, _data, null, IBinder.FLAG_ONEWAY);
				}finally{
					_data.recycle();
				}
			}
			
		}
		
	}
	
	public void onStart(String pictureId, String filePath, int flags) throws RemoteException;
	
	public void onEnd(String pictureId, String filePath, int flags) throws RemoteException;
	
}
