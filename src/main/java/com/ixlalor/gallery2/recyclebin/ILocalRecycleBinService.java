package com.ixlalor.gallery2.recyclebin;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalRecycleBinService extends IInterface
{
	/**
	 * Local Binder implementation.
	 */
	public static abstract class Stub extends Binder implements ILocalRecycleBinService
	{
		/**
		 * The descriptor must be identical on both sides; it is checked by enforceInterface and
		 * used for the local-interface lookup.
		 */
		private static final String DESCRIPTOR = "com.ixlalor.gallery2.recyclebin.ILocalRecycleBinService";
		
		/**
		 * Construct Stub object.
		 */
		public Stub()
		{
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an ILocalRecycleBinService interface, generating a proxy if needed.
		 */
		public static ILocalRecycleBinService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			// A same-process caller gets the Stub itself, so calls go directly with no parceling;
			// only a foreign binder is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check guards against a local interface registered under this
			// descriptor that is not this type.
			if ((iin!=null) && (iin instanceof ILocalRecycleBinService))
				return (ILocalRecycleBinService)iin;
			return new Proxy(obj);
		}
		
		// Implements
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_moveToRecycleBin:
				{
					// Rejects a parcel whose interface token differs from DESCRIPTOR, so a
					// transaction meant for another interface is not misread as this one.
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					Bundle metadata;
					// Matches the Proxy's presence marker: a non-zero int means a Bundle follows,
					// zero means null was sent; reading order must mirror the write order exactly.
					if(data.readInt() != 0) {
						metadata = Bundle.CREATOR.createFromParcel(data);
					} else {
						metadata = null;
					}
					int flag = data.readInt();
					long result = this.moveToRecycleBin(
						path, 
						metadata, 
						flag
					);
					// Must be written before the result, because the Proxy calls readException
					// before reading the return value.
					reply.writeNoException();
					reply.writeLong(result);
					return true;
				}
			case TRANSACTION_deleteFromRecycleBin:
				{
					data.enforceInterface(DESCRIPTOR);
					long[] mediaIdArray = data.createLongArray();
					int flag = data.readInt();
					boolean deleted = this.deleteFromRecycleBin(mediaIdArray, flag);
					reply.writeNoException();
					// Booleans travel as int; the Proxy treats any non-zero value as true.
					reply.writeInt(deleted ? 1 : 0);
					return true;
				}
			case TRANSACTION_isPermissionGranted:
				{
					data.enforceInterface(DESCRIPTOR);
					int gid = data.readInt();
					boolean granted = this.isPermissionGranted(gid);
					reply.writeNoException();
					reply.writeInt(granted ? 1 : 0);
					return true;
				}
			case TRANSACTION_moveToRecycleBinBySelection:
				{
					data.enforceInterface(DESCRIPTOR);
					String selection = data.readString();
					String[] selectionArgs = data.createStringArray();
					int flag = data.readInt();
					long[] mediaIdArray = this.moveToRecycleBinBySelection(selection, selectionArgs, flag);
					reply.writeNoException();
					reply.writeLongArray(mediaIdArray);
					return true;
				}
			case TRANSACTION_restoreFromRecycleBin:
				{
					data.enforceInterface(DESCRIPTOR);
					long[] mediaIds = data.createLongArray();
					int flag = data.readInt();
					mediaIds = this.restoreFromRecycleBin(mediaIds, flag);
					reply.writeNoException();
					reply.writeLongArray(mediaIds);
					return true;
				}
			}
			// Unknown codes fall through to Binder, which handles the remaining system
			// transactions and otherwise returns false.
			return super.onTransact(code, data, reply, flags);
		}
		
		// Constants
		static final int TRANSACTION_moveToRecycleBin = 2;
		static final int TRANSACTION_deleteFromRecycleBin = 1;
		static final int TRANSACTION_isPermissionGranted = 5;
		static final int TRANSACTION_moveToRecycleBinBySelection = 3;
		static final int TRANSACTION_restoreFromRecycleBin = 4;
		
		/**
		 * Internal Proxy implementation.
		 */
		private static class Proxy implements ILocalRecycleBinService
		{
			// Constructor
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}
			
			// Implements
			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			@Override
			public boolean deleteFromRecycleBin(long[] mediaIdArray, int flags) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLongArray(mediaIdArray);
					data.writeInt(flags);
					// Flags 0 makes this a blocking two-way call, so the reply is filled in before
					// this returns.
					mRemote.transact(TRANSACTION_deleteFromRecycleBin, data, reply, 0);
					// Rethrows an exception the remote side wrote into the reply; it must precede
					// reading the result.
					reply.readException();
					return (reply.readInt() != 0);
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			@Override
			public long moveToRecycleBin(String path, Bundle metadata, int flags) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(path);
					// Writes a presence marker so a null Bundle survives the trip; the Stub reads
					// this int before deciding whether to unparcel a Bundle.
					if (metadata != null)
					{
						data.writeInt(1);
						metadata.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}
					data.writeInt(flags);
					mRemote.transact(TRANSACTION_moveToRecycleBin, data, reply, 0);
					reply.readException();
					return reply.readLong();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			@Override
			public long[] moveToRecycleBinBySelection(String selection, String[] selectionArgs, int flags) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(selection);
					data.writeStringArray(selectionArgs);
					data.writeInt(flags);
					mRemote.transact(TRANSACTION_moveToRecycleBinBySelection, data, reply, 0);
					reply.readException();
					long[] mediaIdArray = reply.createLongArray();
					return mediaIdArray;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			@Override
			public long[] restoreFromRecycleBin(long[] mediaIdArray, int flags) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLongArray(mediaIdArray);
					data.writeInt(flags);
					mRemote.transact(TRANSACTION_restoreFromRecycleBin, data, reply, 0);
					reply.readException();
					// The returned array replaces the argument, so callers get the IDs the service
					// reports as restored, which may differ from those requested.
					mediaIdArray = reply.createLongArray();
					return mediaIdArray;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			@Override
			public boolean isPermissionGranted(int gid) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(gid);
					mRemote.transact(TRANSACTION_isPermissionGranted, data, reply, 0);
					reply.readException();
					return (0 != reply.readInt());
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			// Private members
			private IBinder mRemote;
		};
	};
	
	
	// Public methods
	/**
	 * Delete file from recycle bin.
	 * @param mediaIdArray Media ID array.
	 * @param flags Additional options.
	 * @return True if any item deleted from database, false if no file deleted.
	 * @throws RemoteException Thrown if IPC error occurred.
	 */
	boolean deleteFromRecycleBin(long[] mediaIdArray, int flags) throws RemoteException;
	
	/**
	 * Move file to recycle bin.
	 * @param path Path of file to remove.
	 * @param metadata Metadata of file.
	 * @param flags Additional options.
	 * @return ID of newly moved media.
	 * @throws RemoteException Thrown if IPC error occurred.
	 */
	long moveToRecycleBin(String path, Bundle metadata, int flags) throws RemoteException;
	
	/**
	 * Move files to recycle bin by query condition.
	 * @param selection Selection string.
	 * @param selectionArgs Selection arguments.
	 * @param flags Additional options.
	 * @return IDs of newly moved media.
	 * @throws RemoteException Thrown if IPC error occurred.
	 */
	long[] moveToRecycleBinBySelection(String selection, String[] selectionArgs, int flags) throws RemoteException;
	
	/**
	 * Restore files from recycle bin.
	 * @param mediaIdArray Media ID array.
	 * @param flags Additional options.
	 * @return IDs of restored media.
	 * @throws RemoteException Thrown if IPC error occurred.
	 */
	long[] restoreFromRecycleBin(long[] mediaIdArray, int flags) throws RemoteException;
	
	/**
	 * Check whether specific permission is granted or not.
	 * @param gid Permission to check.
	 * @return True if permission is granted, false if not.
	 * @throws RemoteException Thrown if IPC error occurred.
	 */
	boolean isPermissionGranted(int gid) throws RemoteException;
}
