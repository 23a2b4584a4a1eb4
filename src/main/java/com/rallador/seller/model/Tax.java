/*
 * Holds a tax's id, title and percentage as Strings. The percentage is text, so it must be parsed
 * before any arithmetic, and all three are null until set.
 */
package com.rallador.seller.model;

import java.io.Serializable;

// A tax that a product can carry.
public class Tax implements Serializable {

    private String id;
    private String title;
    private String percentage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
