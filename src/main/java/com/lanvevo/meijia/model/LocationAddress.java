/*
 * Holds the street address and city the server returned for a position.
 */
package com.lanvevo.meijia.model;

/**
 * 经纬度对应的地址
 */
public class LocationAddress {

	public String address;

	public String city;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
