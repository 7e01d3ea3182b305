package geo;

import android.location.Address;
import android.location.Location;

/** A location fix with the address found for it. */
public class GeoResult {
    private final Location location;
    private final Address address;

    public GeoResult(Location location, Address address) {
        this.location = location;
        this.address = address;
    }

    public Location getLocation() {
        return location;
    }

    public Address getAddress() {
        return address;
    }
}
