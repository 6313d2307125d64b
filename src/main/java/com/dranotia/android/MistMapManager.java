package com.dranotia.android;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * This class processes the map functionality i.e setting the bounds to draw a bitmap on the map.
 */
class MistMapManager {
    private Application application;
    private LatLng southWest;
    private LatLng northWest;
    private LatLng southEast;
    private LatLng northEast;
    private GoogleMap map;
    private LatLng center;
    private LatLng origin;

    /**
     * Default counstructor.
     * @param map
     * @param southwest
     * @param northeast
     * @param southeast
     * @param northwest
     * @param center
     * @param application
     */
    protected MistMapManager(GoogleMap map,
                             LatLng southwest,
                             LatLng northeast,
                             LatLng southeast,
                             LatLng northwest,
                             LatLng center,
                             Application application) {
        this.map = map;
        this.southWest = southwest;
        this.northEast = northeast;
        this.northWest = northwest;
        this.southEast = southeast;
        this.center = center;
        this.application = application;
    }

    /**
     * Constructor for map manager
     * @param application
     */
    protected MistMapManager(Application application) {
        // Every corner and the center default to (0,0), and the map is null. origin stays null
        // until setOrigin is called.
        this(null, new LatLng(0, 0), new LatLng(0, 0),
                new LatLng(0, 0), new LatLng(0, 0), new LatLng(0, 0), application);
    }

    /**
     * Sets the map to the google map object
     * @param map
     */
    protected void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Sets the southwest corner coordinates of the map
     * @param latLng
     */
    protected void setSouthwest(LatLng latLng) {
        this.southWest = latLng;
    }

    /**
     * Returns the southwest corner coordinates of the map
     * @return
     */
    protected LatLng getSouthwest() {
        return this.southWest;
    }

    /**
     * Sets the northeast corner coordinates of the map
     * @param latLng
     */
    protected void setNortheast(LatLng latLng) {
        this.northEast = latLng;
    }

    /**
     * Returns the northeast corner coordinates of the map
     * @return
     */
    protected LatLng getNortheast() {
        return this.northEast;
    }

    /**
     * Sets the southeast corner coordinates of the map
     * @param latLng
     */
    protected void setSoutheast(LatLng latLng) {
        this.southEast = latLng;
    }

    /**
     * Returns the southeast corner coordinates of the map
     * @return
     */
    protected LatLng getSoutheast() {
        return this.southEast;
    }

    /**
     * Sets the northwest corner coordinates of the map
     * @param latLng
     */
    protected void setNorthwest(LatLng latLng) {
        this.northWest = latLng;
    }

    /**
     * Returns the northwest corner coordinates of the map
     * @return
     */
    protected LatLng getNorthwest() {
        return this.northWest;
    }

    /**
     * Sets the center coordinates of the map
     * @param center
     */
    protected void setCenter(LatLng center) {
        this.center = center;
    }

    /**
     * Sets the origin coordinates of the map
     * @param origin
     */
    protected void setOrigin(LatLng origin) {
        this.origin = origin;
    }

    /**
     * Returns the origin coordinates of the map
     * @return
     */
    protected LatLng getOrigin() {
        return this.origin;
    }

    /**
     * This method calculates the latitude and longitude of the given address using Geocoders
     * @param strAddress
     * @return
     */
    protected LatLng getLatitudeFromAddress(String strAddress) {
        Geocoder geoCoder = new Geocoder(application.getApplicationContext());
        double latitude = 0;
        double longitude = 0;
        if (strAddress != null && !strAddress.isEmpty()) {
            List<Address> addressList;
            try {
                // getFromLocationName runs synchronously and may do network I/O. The 1 limits the
                // result to a single match.
                addressList = geoCoder.getFromLocationName(strAddress, 1);
                if (addressList != null && addressList.size() > 0) {
                    latitude = addressList.get(0).getLatitude();
                    longitude = addressList.get(0).getLongitude();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // (0,0) is returned for a null or empty address, for no match, or when the lookup throws.
        // Callers cannot tell these apart from a real point at (0,0).
        return new LatLng(latitude, longitude);
    }

    /**
     * Placeholder for converting an x-coordinate to latitude; does nothing.
     * @param x
     */
    protected void convertXToLatitude(double x) {

    }

    /**
     * This method returns the bounds' coordinates of the google map
     * @return
     */
    private LatLngBounds getBounds() {
        // LatLngBounds throws IllegalArgumentException when the southwest latitude is above the
        // northeast latitude.
        return new LatLngBounds(southWest, northEast);
    }

    /**
     * Sets the options to draw a bitmap on the google map's bounds.
     * @param resource
     * @return
     */
    protected GroundOverlayOptions getMapOverlayOptions(int resource) {

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resource);
        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
        groundOverlayOptions.positionFromBounds(getBounds());
        // In anchor coordinates u runs right and v runs down, so (0,1) is the image's bottom-left
        // corner.
        groundOverlayOptions.anchor((float) (0.0000), (float) (1.000));
        groundOverlayOptions.image(bitmapDescriptor);
        return groundOverlayOptions;

    }

    /**
     * This method returns the width of the google map.
     * @return
     */
    protected double getWidth() {
        // The provider strings are only labels for these Location objects.
        Location locationNE = new Location("northeast");
        locationNE.setLatitude(this.northEast.latitude);
        locationNE.setLongitude(this.northEast.longitude);

        Location locationNW = new Location("northwest");
        locationNW.setLatitude(this.northWest.latitude);
        locationNW.setLongitude(this.northWest.longitude);

        // Width is the distance in metres along the north edge, from northeast to northwest, so
        // northWest must be set.
        return locationNE.distanceTo(locationNW);
    }

    /**
     * This method returns the height of the google map.
     * @return
     */
    protected double getHeight() {
        Location locationNE = new Location("northeast");

        locationNE.setLatitude(this.northEast.latitude);
        locationNE.setLongitude(this.northEast.longitude);

        Location locationSE = new Location("southeast");
        locationSE.setLatitude(this.southEast.latitude);
        locationSE.setLongitude(this.southEast.longitude);

        // Height is the distance in metres along the east edge, from northeast to southeast, so
        // southEast must be set.
        return locationNE.distanceTo(locationSE);
    }
}
