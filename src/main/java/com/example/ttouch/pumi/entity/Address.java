/*
 * Immutable address record that screens pass as a Serializable extra. BookActivity reads one under
 * "addressInfo" and sends its name, mobile, address and street as order fields.
 */
package com.example.ttouch.pumi.entity;

import java.io.Serializable;

/**
 * 收货地址
 */
public class Address implements Serializable {
    /**
     * The fixed version id keeps serialized instances readable for as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String addressId;
    private String name;
    private String mobile;
    private String address;
    private String street;

    public Address(String addressId, String name, String mobile, String address, String street) {
        this.addressId = addressId;
        this.name = name;
        this.mobile = mobile;
        this.address = address;
        this.street = street;
    }

    /**
     * Same as the full constructor, with addressId left null.
     */
    public Address(String name, String mobile, String address, String street) {
        this(null, name, mobile, address, street);
    }

    public String getAddressId() {
        return addressId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAddress() {
        return address;
    }

    public String getStreet() {
        return street;
    }
}
