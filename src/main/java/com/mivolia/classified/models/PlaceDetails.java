/*
 * Place record with icon, name and vicinity strings and a LatLng left null until set.
 */
package com.mivolia.classified.models;

import com.google.android.gms.maps.model.LatLng;

public class PlaceDetails {
    public String icon = "";
    public String name = "";
    public String vicinity = "";
    public LatLng latLng;
}
