package com.google.android.gms.internal.ads_identifier;

/**
 * Declares two remote calls: z returns a string and b returns a boolean, and both can fail with
 * RemoteException.
 */
public interface zze extends android.os.IInterface {
  java.lang.String z() throws android.os.RemoteException;

  boolean b() throws android.os.RemoteException;
}
