// Stand-in for Google Play services (not the real library): the result of a connection attempt.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
