/*
 * Describes one sellable variant of a product: its measure, prices, stock, shipping dimensions and
 * images. All scalar values are Strings with no parsing or checks, and the image list is an
 * ArrayList held by reference. Product keeps a list of these, so serializing a product writes its
 * variants with it.
 */
package com.rallador.seller.model;

import java.io.Serializable;
import java.util.ArrayList;

// One price variant of a product, as the API returns it.
public class PriceVariation implements Serializable {

    private String id;
    private String type;
    private String measurement;
    /**
     * The unit's id and name are stored separately, and nothing keeps them in step when only one
     * is set.
     */
    private String measurement_unit_id;
    private String measurement_unit_name;
    /**
     * Price and discounted_price are independent texts; nothing here requires the discounted price
     * to be lower, or to be present.
     */
    private String price;
    private String hsn_code;
    private String discounted_price;
    private String serve_for;
    /**
     * Stock and its unit id are text too, so a stock of "0" and an absent stock (null) are
     * different states for the caller to tell apart.
     */
    private String stock;
    private String stock_unit_id;
    /**
     * Weight, height, length and breadth are text without units; the unit each is measured in is
     * not recorded here.
     */
    private String weight;
    private String height;
    private String length;
    private String breadth;
    private ArrayList<String> images;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMeasurement() {
        return measurement;
    }

    public void setMeasurement(String measurement) {
        this.measurement = measurement;
    }

    public String getMeasurement_unit_id() {
        return measurement_unit_id;
    }

    public void setMeasurement_unit_id(String measurement_unit_id) {
        this.measurement_unit_id = measurement_unit_id;
    }

    public String getMeasurement_unit_name() {
        return measurement_unit_name;
    }

    public void setMeasurement_unit_name(String measurement_unit_name) {
        this.measurement_unit_name = measurement_unit_name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getHsn_code() {
        return hsn_code;
    }

    public void setHsn_code(String hsn_code) {
        this.hsn_code = hsn_code;
    }

    public String getDiscounted_price() {
        return discounted_price;
    }

    public void setDiscounted_price(String discounted_price) {
        this.discounted_price = discounted_price;
    }

    public String getServe_for() {
        return serve_for;
    }

    public void setServe_for(String serve_for) {
        this.serve_for = serve_for;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getStock_unit_id() {
        return stock_unit_id;
    }

    public void setStock_unit_id(String stock_unit_id) {
        this.stock_unit_id = stock_unit_id;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getBreadth() {
        return breadth;
    }

    public void setBreadth(String breadth) {
        this.breadth = breadth;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it change this variant; it
     * is null until setImages runs.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }
}
