/*
 * Stand-in for Play services' Api (play-services-base, a client of the Play services app, which
 * this host lacks): the token of an API added to a GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api {
}
