/*
 * Serializable bean that mirrors an order record field by field. The snake_case field names match
 * the JSON keys, so a name-based mapper such as Gson fills them directly. Every value is a String,
 * amounts included, and items holds the order lines.
 */
package com.rallador.seller.model;

import java.io.Serializable;
import java.util.ArrayList;

// An order with its items, as the API returns it.
public class Order implements Serializable {

    /**
     * All fields stay null until set, so a key the source leaves out reads back as null, not as an
     * empty string.
     */
    private String id;
    private String date_added;
    /**
     * Kept as text, so leading zeros survive.
     */
    private String otp;
    private String order_note;
    private String user_name;
    private String mobile;
    private String address;
    /**
     * Amounts stay as the text received. ApiConfig.stringFormat turns one into two decimals, for
     * example "40" into "40.00". It throws on a null or non-numeric value.
     */
    private String total;
    private String delivery_charge;
    private String discounted_price;
    private String promo_code;
    private String promo_discount;
    private String wallet_balance;
    private String final_total;
    private String pincode_id;
    /**
     * Serializing an Order writes this list too, so each OrderItems must be Serializable or
     * writing fails with NotSerializableException.
     */
    private ArrayList<OrderItems> items;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate_added() {
        return date_added;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getOrder_note() {
        return order_note;
    }

    public void setOrder_note(String order_note) {
        this.order_note = order_note;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getDelivery_charge() {
        return delivery_charge;
    }

    public void setDelivery_charge(String delivery_charge) {
        this.delivery_charge = delivery_charge;
    }

    public String getDiscounted_price() {
        return discounted_price;
    }

    public void setDiscounted_price(String discounted_price) {
        this.discounted_price = discounted_price;
    }

    public String getPromo_code() {
        return promo_code;
    }

    public void setPromo_code(String promo_code) {
        this.promo_code = promo_code;
    }

    public String getPromo_discount() {
        return promo_discount;
    }

    public void setPromo_discount(String promo_discount) {
        this.promo_discount = promo_discount;
    }

    public String getWallet_balance() {
        return wallet_balance;
    }

    public void setWallet_balance(String wallet_balance) {
        this.wallet_balance = wallet_balance;
    }

    public String getFinal_total() {
        return final_total;
    }

    public void setFinal_total(String final_total) {
        this.final_total = final_total;
    }

    public String getPincode_id() {
        return pincode_id;
    }

    public void setPincode_id(String pincode_id) {
        this.pincode_id = pincode_id;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change this order.
     */
    public ArrayList<OrderItems> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself, not a copy, so the caller's later edits show up here.
     */
    public void setItems(ArrayList<OrderItems> items) {
        this.items = items;
    }
}
