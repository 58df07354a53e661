/*
 * Stand-in for the mapping SDK's environment: holds the application context and the active
 * license. No license server exists here, so the license stays the unlicensed Developer one.
 */
package com.sytenix;

import android.content.Context;

public final class ArcGISEnvironment {
    public static Context applicationContext;
    public static License license = new License(LicenseStatus.Valid, LicenseLevel.Developer, LicenseType.Developer);

    private ArcGISEnvironment() {}

    public static License getLicense() { return license; }

    public static void setLicense(LicenseKey key) { license = key.getLicense(); }
}
