/*
 * Pairs an id with a pincode, both kept as Strings so leading zeros survive; neither is checked,
 * and both are null until set.
 */
package com.rallador.seller.model;

import java.io.Serializable;

// A deliverable pincode.
public class PinCode implements Serializable {

    private String id;
    private String pincode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }
}
