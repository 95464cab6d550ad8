// Stand-in for Google Play services' Api: names an API added to a GoogleApiClient, with options of
// type O.
package com.google.android.gms.common.api;

public final class Api<O> {
}
