// Stand-in for Google Play services' fused location provider (a device service, absent here):
// getFusedLocationProviderClient gives a client that reads the platform LocationManager, whose fixes
// Robolectric lets a test or the runner set. The current location is the newest last-known fix of the
// enabled providers, the last location the newest fix of any provider; null when there is none.
package com.obmebex.standin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
            FusedLocationProviderClient.class.getClassLoader(),
            new Class<?>[] {FusedLocationProviderClient.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getCurrentLocation": return Tasks.forResult(newest(locationManager, true));
                    case "getLastLocation": return Tasks.forResult(newest(locationManager, false));
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    case "toString": return "FusedLocationProviderClient (stand-in)";
                    default: throw new UnsupportedOperationException(method.getName() + " (fused location stand-in)");
                }
            });
    }

    private static Location newest(LocationManager locationManager, boolean enabledOnly) {
        Location newest = null;
        for (String provider : locationManager.getProviders(enabledOnly)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }
}
