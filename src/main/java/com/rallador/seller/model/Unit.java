/*
 * Holds a unit's id and name, which are set only through the constructor; there are no setters, so
 * nothing here changes them afterwards.
 */
package com.rallador.seller.model;

import java.io.Serializable;

// A measurement or stock unit.
public class Unit implements Serializable {

    private String id;
    private String name;

    public Unit(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
