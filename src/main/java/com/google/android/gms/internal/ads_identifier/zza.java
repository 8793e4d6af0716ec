/*
 * Base proxy for a Binder-backed remote interface. It keeps the remote IBinder and the interface
 * descriptor string, and J performs one synchronous transaction and returns the reply for
 * subclasses to read.
 */
package com.google.android.gms.internal.ads_identifier;

public class zza implements android.os.IInterface {
  public final android.os.IBinder o;

  public final String p;

  public zza(android.os.IBinder iBinder) {
    this.o = iBinder;
    this.p = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
  }

  @Override
  public final android.os.IBinder asBinder() {
    return o;
  }

  public final android.os.Parcel J(android.os.Parcel parcel, int i)
      throws android.os.RemoteException {
    android.os.Parcel obtain = android.os.Parcel.obtain();
    try {
      // Flags 0 make this a blocking two-way call; readException rethrows any exception the remote
      // side wrote into the reply.
      o.transact(i, parcel, obtain, 0);
      obtain.readException();
      return obtain;
    } catch (java.lang.RuntimeException e) {
      // On a runtime failure the reply is recycled here because the caller never receives it; on
      // success the caller owns the reply and must recycle it.
      obtain.recycle();
      throw e;
    } finally {
      // The request parcel is recycled on every path, so callers must not touch it after calling
      // J.
      parcel.recycle();
    }
  }
}
