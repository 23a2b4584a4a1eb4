/*
 * Holds one tracking event as three Strings: date, activity and location. The date is not parsed,
 * so entries sort or compare only as text, and any field may be null.
 */
package com.rallador.seller.model;

import java.io.Serializable;

// One entry of a shipment's tracking timeline.
public class TrackTimeLine implements Serializable {

    private String date;
    private String activity;
    private String location;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
