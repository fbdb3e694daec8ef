// Stand-in for Google Play services (not the real library): a token naming an API to add to a GoogleApiClient.
package com.google.android.gms.common.api;

public class Api {
    public Api() {
    }
}
