// Stand-in for the Google Mobile Ads service (not served by any registry here): a status with nothing in it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
