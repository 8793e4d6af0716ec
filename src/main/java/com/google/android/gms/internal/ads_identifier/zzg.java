/*
 * Implements the two calls of zze over the Binder proxy inherited from zza. Each call writes the
 * interface token, sends a transaction through J with code 1 for z or 2 for b, reads one value
 * from the reply and recycles it.
 */
package com.google.android.gms.internal.ads_identifier;

public final class zzg extends zza implements zze {
  public zzg(android.os.IBinder iBinder) {
    super(iBinder);
  }

  @Override
  public final java.lang.String z() throws android.os.RemoteException {
    android.os.Parcel obtain = android.os.Parcel.obtain();
    // The token lets the remote side check that the call targets the expected interface before it
    // reads any arguments.
    obtain.writeInterfaceToken(p);
    android.os.Parcel reply = J(obtain, 1);
    java.lang.String readString = reply.readString();
    // J hands ownership of the reply to the caller, so it is recycled here once the string has
    // been read.
    reply.recycle();
    return readString;
  }

  @Override
  public final boolean b() throws android.os.RemoteException {
    android.os.Parcel obtain = android.os.Parcel.obtain();
    obtain.writeInterfaceToken(p);
    int ignored = zzc.a;
    // b sends the single int argument 1 after the token.
    obtain.writeInt(1);
    android.os.Parcel reply = J(obtain, 2);
    // Any nonzero int in the reply counts as true, e.g. 1 gives true and 0 gives false.
    boolean z = reply.readInt() != 0;
    reply.recycle();
    return z;
  }
}
