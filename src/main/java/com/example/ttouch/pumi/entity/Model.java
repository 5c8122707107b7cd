/*
 * Simple bean that pairs a string id with a modelName, both set and read through plain setters and
 * getters.
 */
package com.example.ttouch.pumi.entity;

/**
 * 城市或城镇
 */
public class Model {
    private String id;
    private String modelName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
