/*
 * Models one seller product: identity, category, tax, return and cancel rules, delivery area,
 * shipping, search metadata and images. Its price variants are kept as a list of PriceVariation.
 * Every scalar is kept as the String it was set with, so flags such as is_approved are parsed by
 * whoever reads them. Related records appear as copied ids and names rather than object links, and
 * nothing here keeps a copy in step with its source. Serializing a product writes its variants and
 * both image lists with it, since every element is Serializable.
 */
package com.rallador.seller.model;

import java.io.Serializable;
import java.util.ArrayList;

// A seller's product with its price variants, as the API returns it.
public class Product implements Serializable {

    private String id;
    private String seller_id;
    private String name;
    /**
     * Tax_id sits beside tax_title and tax_percentage further down. They are separate copies, so
     * changing the id does not change the title or the percentage.
     */
    private String tax_id;
    /**
     * Category and subcategory are each held twice, as an id and as a name, and nothing links the
     * two.
     */
    private String category_id;
    private String subcategory_id;
    private String category_name;
    private String subcategory_name;
    private String indicator;
    private String manufacturer;
    private String made_in;
    /**
     * Return, cancel and till statuses are text flags; a reader must compare strings and treat
     * null as unset.
     */
    private String return_status;
    private String cancelable_status;
    private String till_status;
    private String image;
    private String description;
    private String status;
    /**
     * Delivery_places and pincodes are single Strings, not lists of PinCode, so splitting them
     * into separate codes is left to the caller.
     */
    private String delivery_places;
    private String pincodes;
    private String is_approved;
    /**
     * Return_days is text, so a number of days has to be parsed, and a missing value is null
     * rather than zero.
     */
    private String return_days;
    /**
     * This price is its own field, independent of the prices inside variants; nothing derives one
     * from the others.
     */
    private String price;
    private String tax_title;
    private String tax_percentage;
    private String type;
    private String standard_shipping;
    /**
     * Pickup_location holds a text value, not a PickupLocation object.
     */
    private String pickup_location;
    private String meta_keywords;
    private String meta_description;
    /**
     * Tags_id is one String even if it holds several ids; this class does not split it.
     */
    private String tags_id;
    private String fssai_lic_no;
    /**
     * Variants and other_images are held by reference. The getters return the same list, and the
     * setters store the list passed in without copying it, so later edits on either side show
     * through. Both are null until set, so a product with no variants set holds null here, not an
     * empty list.
     */
    private ArrayList<PriceVariation> variants;
    private ArrayList<String> other_images;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSeller_id() {
        return seller_id;
    }

    public void setSeller_id(String seller_id) {
        this.seller_id = seller_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTax_id() {
        return tax_id;
    }

    public void setTax_id(String tax_id) {
        this.tax_id = tax_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getSubcategory_id() {
        return subcategory_id;
    }

    public void setSubcategory_id(String subcategory_id) {
        this.subcategory_id = subcategory_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getSubcategory_name() {
        return subcategory_name;
    }

    public void setSubcategory_name(String subcategory_name) {
        this.subcategory_name = subcategory_name;
    }

    public String getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getMade_in() {
        return made_in;
    }

    public void setMade_in(String made_in) {
        this.made_in = made_in;
    }

    public String getReturn_status() {
        return return_status;
    }

    public void setReturn_status(String return_status) {
        this.return_status = return_status;
    }

    public String getCancelable_status() {
        return cancelable_status;
    }

    public void setCancelable_status(String cancelable_status) {
        this.cancelable_status = cancelable_status;
    }

    public String getTill_status() {
        return till_status;
    }

    public void setTill_status(String till_status) {
        this.till_status = till_status;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDelivery_places() {
        return delivery_places;
    }

    public void setDelivery_places(String delivery_places) {
        this.delivery_places = delivery_places;
    }

    public String getPincodes() {
        return pincodes;
    }

    public void setPincodes(String pincodes) {
        this.pincodes = pincodes;
    }

    public String getIs_approved() {
        return is_approved;
    }

    public void setIs_approved(String is_approved) {
        this.is_approved = is_approved;
    }

    public String getReturn_days() {
        return return_days;
    }

    public void setReturn_days(String return_days) {
        this.return_days = return_days;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTax_title() {
        return tax_title;
    }

    public void setTax_title(String tax_title) {
        this.tax_title = tax_title;
    }

    public String getTax_percentage() {
        return tax_percentage;
    }

    public void setTax_percentage(String tax_percentage) {
        this.tax_percentage = tax_percentage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStandard_shipping() {
        return standard_shipping;
    }

    public void setStandard_shipping(String standard_shipping) {
        this.standard_shipping = standard_shipping;
    }

    public String getPickup_location() {
        return pickup_location;
    }

    public void setPickup_location(String pickup_location) {
        this.pickup_location = pickup_location;
    }

    public String getMeta_keywords() {
        return meta_keywords;
    }

    public void setMeta_keywords(String meta_keywords) {
        this.meta_keywords = meta_keywords;
    }

    public String getMeta_description() {
        return meta_description;
    }

    public void setMeta_description(String meta_description) {
        this.meta_description = meta_description;
    }

    public String getTags_id() {
        return tags_id;
    }

    public void setTags_id(String tags_id) {
        this.tags_id = tags_id;
    }

    public String getFssai_lic_no() {
        return fssai_lic_no;
    }

    public void setFssai_lic_no(String fssai_lic_no) {
        this.fssai_lic_no = fssai_lic_no;
    }

    public ArrayList<PriceVariation> getVariants() {
        return variants;
    }

    public void setVariants(ArrayList<PriceVariation> variants) {
        this.variants = variants;
    }

    public ArrayList<String> getOther_images() {
        return other_images;
    }

    public void setOther_images(ArrayList<String> other_images) {
        this.other_images = other_images;
    }
}
