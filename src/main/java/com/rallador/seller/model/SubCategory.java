/*
 * Pairs a subcategory id with its name, both Strings that are null until set and never checked
 * against each other.
 */
package com.rallador.seller.model;

import java.io.Serializable;

// A product subcategory.
public class SubCategory implements Serializable {

    private String id;
    private String name;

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
}
