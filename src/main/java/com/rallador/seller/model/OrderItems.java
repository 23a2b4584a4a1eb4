/*
 * Holds one line of an order as plain String fields, each with a getter and a setter, and adds no
 * logic of its own. Every value stays text, numbers and flags included, so callers parse quantity,
 * prices, tax and weight themselves. Every field is null until something sets it. The only fields
 * are Strings, so Java serialization can write an instance whole. No serialVersionUID is declared,
 * so the JVM derives one from the class's shape, and adding or removing a field stops older
 * serialized instances from reading back.
 */
package com.rallador.seller.model;

import java.io.Serializable;

// One item of an order, as the API returns it.
public class OrderItems implements Serializable {

    private String id;
    private String name;
    private String measurement;
    private String unit;
    /**
     * Quantity is text, so "2" and "2.0" are different values here; compare it only after parsing.
     */
    private String quantity;
    /**
     * Price, discounted_price, tax_amount, tax_percentage and sub_total are stored as given.
     * Nothing here multiplies quantity by price or adds the tax, so the sub-total agrees with the
     * others only if the values set were already consistent.
     */
    private String price;
    private String discounted_price;
    private String tax_amount;
    private String tax_percentage;
    private String sub_total;
    private String image;
    private String delivery_boy_name;
    private String active_status;
    private String pickup_location;
    /**
     * Shipment_id and awb_code stay null until set, so code that shows or sends them must handle
     * null.
     */
    private String shipment_id;
    private String awb_code;
    /**
     * The cancel flag is a String, not a boolean, so a check on it compares text, and a null never
     * equals any flag value.
     */
    private String is_canceled;
    private String pickup_status;
    private String shipping_method;
    /**
     * Weight keeps whatever number form it was set with, so a sum over items has to parse it
     * first.
     */
    private String weight;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMeasurement() {
        return measurement;
    }

    public void setMeasurement(String measurement) {
        this.measurement = measurement;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscounted_price() {
        return discounted_price;
    }

    public void setDiscounted_price(String discounted_price) {
        this.discounted_price = discounted_price;
    }

    public String getTax_amount() {
        return tax_amount;
    }

    public void setTax_amount(String tax_amount) {
        this.tax_amount = tax_amount;
    }

    public String getTax_percentage() {
        return tax_percentage;
    }

    public void setTax_percentage(String tax_percentage) {
        this.tax_percentage = tax_percentage;
    }

    public String getSub_total() {
        return sub_total;
    }

    public void setSub_total(String sub_total) {
        this.sub_total = sub_total;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDelivery_boy_name() {
        return delivery_boy_name;
    }

    public void setDelivery_boy_name(String delivery_boy_name) {
        this.delivery_boy_name = delivery_boy_name;
    }

    public String getActive_status() {
        return active_status;
    }

    public void setActive_status(String active_status) {
        this.active_status = active_status;
    }

    public String getPickup_location() {
        return pickup_location;
    }

    public void setPickup_location(String pickup_location) {
        this.pickup_location = pickup_location;
    }

    public String getShipment_id() {
        return shipment_id;
    }

    public void setShipment_id(String shipment_id) {
        this.shipment_id = shipment_id;
    }

    public String getAwb_code() {
        return awb_code;
    }

    public void setAwb_code(String awb_code) {
        this.awb_code = awb_code;
    }

    public String getIs_canceled() {
        return is_canceled;
    }

    public void setIs_canceled(String is_canceled) {
        this.is_canceled = is_canceled;
    }

    public String getPickup_status() {
        return pickup_status;
    }

    public void setPickup_status(String pickup_status) {
        this.pickup_status = pickup_status;
    }

    public String getShipping_method() {
        return shipping_method;
    }

    public void setShipping_method(String shipping_method) {
        this.shipping_method = shipping_method;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
