/*
 * Runs LocationUpdateServiceV2 under Robolectric, with a play-services version entry in the app's
 * metadata and a shadow LocationManager. One test checks which provider's last known fix onCreate
 * copies into the static lastLocation, adding providers from least to most preferred. The other
 * binds the service, feeds it a fix, and checks that later fixes stop reaching lastLocation once
 * the service is destroyed. Because lastLocation is static and shared between tests, setup clears
 * it before each test.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Play services report missing here, so the service takes its LocationManager branch.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateServiceV2Test {
    private ShadowLocationManager locationManager;

    @Before
    public void hostAppManifest() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // Puts the play-services version entry into the app's metadata, as a host app's manifest
        // would carry it.
        metaData.putInt("com.google.android.gms.version", 12451000);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        locationManager = shadowOf(app.getSystemService(LocationManager.class));
        // lastLocation outlives each service instance, so a value left over from another test
        // would hide the result.
        LocationUpdateServiceV2.lastLocation = null;
    }

    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void assertLastKnownOnCreate(String provider) {
        // Each call builds a new service, so onCreate reads the last known fixes again.
        Robolectric.buildService(LocationUpdateServiceV2.class).create();
        assertEquals(provider, LocationUpdateServiceV2.lastLocation.getProvider());
    }

    @Test
    public void lastKnownFixFromNetworkElseGpsElsePassive() {
        // Each step adds a more preferred provider: passive alone wins, then GPS beats passive,
        // then network beats both.
        locationManager.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 1));
        assertLastKnownOnCreate(LocationManager.PASSIVE_PROVIDER);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 2));
        assertLastKnownOnCreate(LocationManager.GPS_PROVIDER);
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 3));
        assertLastKnownOnCreate(LocationManager.NETWORK_PROVIDER);
    }

    @Test
    public void boundServiceTakesUpdatesUntilDestroyed() {
        ServiceController<LocationUpdateServiceV2> controller = Robolectric.buildService(LocationUpdateServiceV2.class).create();
        // The binder hands back the running instance, which the next line checks.
        LocationUpdateServiceV2.LocalBinder binder = (LocationUpdateServiceV2.LocalBinder) controller.get().onBind(new Intent());
        assertSame(controller.get(), binder.getService());
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 4));
        // Updates are delivered on the main looper, so it must be idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, LocationUpdateServiceV2.lastLocation.getLatitude(), 0);
        controller.destroy();
        // After destroy, this fix with latitude 5 must not be taken.
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5));
        shadowOf(Looper.getMainLooper()).idle();
        // lastLocation still holds the fix with latitude 4 from before destroy.
        assertEquals(4, LocationUpdateServiceV2.lastLocation.getLatitude(), 0);
    }
}
