/*
 * Opens MapsActivity with two addresses in its intent and checks that the map camera ends up
 * centred between them. The activity's "map" field is read by reflection, because the test has no
 * other handle on the map.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import ir.melnovio.AppTestBase;
import ir.melnovio.model.Address2;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class MapsActivityTest extends AppTestBase {

    @Test
    public void passedAddressesAreFittedIntoView() {
        bindRealServices(); // the screen binds SpeedService
        ArrayList<Address2> addresses = new ArrayList<>();
        for (LatLng p : new LatLng[] {new LatLng(35.70, 51.38), new LatLng(35.76, 51.42)}) {
            Address2 a = new Address2();
            a.setPosition(p);
            addresses.add(a);
        }
        // Only the positions are set on each Address2.
        MapsActivity screen = Robolectric.buildActivity(MapsActivity.class,
                new Intent(app(), MapsActivity.class).putParcelableArrayListExtra("awdoi837jdf98j", addresses)).setup().get();
        // The field stays null until the map is ready, so the wait polls it.
        waitUntil("the map", () -> ReflectionHelpers.getField(screen, "map") != null);
        LatLng centre = ((GoogleMap) ReflectionHelpers.getField(screen, "map")).getCameraPosition().target;
        // 35.73 is the midpoint of 35.70 and 35.76, and 51.40 the midpoint of 51.38 and 51.42, so
        // the camera targets the centre of the two positions, within 1e-6.
        assertEquals(35.73, centre.latitude, 1e-6);
        assertEquals(51.40, centre.longitude, 1e-6);
    }
}
