/*
 * Simple bean with a string id and a sortName, filled and read through plain setters and getters.
 */
package com.example.ttouch.pumi.entity;

/**
 * 省份
 */
public class Sort {
    private String id;
    private String sortName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }
}
