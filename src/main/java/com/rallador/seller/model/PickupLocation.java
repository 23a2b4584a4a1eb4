/*
 * Carries one pickup address for shipments: a label in pickup_location plus contact and address
 * parts, all Strings with a getter and setter each. Nothing is validated or joined here, so an
 * email, phone or pin code is kept exactly as set. Any field is null until set.
 */
package com.rallador.seller.model;

import java.io.Serializable;

// A seller's pickup location for shipments.
public class PickupLocation implements Serializable {

    private String pickup_location;
    private String name;
    private String email;
    private String phone;
    private String address;
    /**
     * Nothing makes address_2 required, so a reader that joins the two address lines must handle
     * null.
     */
    private String address_2;
    private String city;
    private String state;
    private String country;
    /**
     * The pin code is a String, so leading zeros survive; its length and digits are not checked.
     */
    private String pin_code;

    public String getPickup_location() {
        return pickup_location;
    }

    public void setPickup_location(String pickup_location) {
        this.pickup_location = pickup_location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress_2() {
        return address_2;
    }

    public void setAddress_2(String address_2) {
        this.address_2 = address_2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPin_code() {
        return pin_code;
    }

    public void setPin_code(String pin_code) {
        this.pin_code = pin_code;
    }
}
