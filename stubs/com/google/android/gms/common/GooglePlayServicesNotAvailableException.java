// Stand-in for Google Play services: the exception type the app catches.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
