/*
 * Holds a new place. The constructor takes the required micro-degree position, title and category;
 * setters add the optional info, user, province and city. getId reads the id that the reply fills
 * in.
 */
package com.obnevia.yatravel;

import com.google.gson.annotations.Expose;

/**
 * A new place as InputNodeActivity posts it; the server's reply carries its id.
 */
public class Node {
	private int id;
	@Expose
	private int lat;
	@Expose
	private int lng;
	@Expose
	private String title;
	@Expose
	private String category;
	@Expose
	private String info;
	@Expose
	private int user_id;
	@Expose
	private String province_id;
	@Expose
	private String city_id;

	public Node(int lat, int lng, String title, String category) {
		this.lat = lat;
		this.lng = lng;
		this.title = title;
		this.category = category;
	}

	public int getId() {
		return id;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public void setProvince_id(String province_id) {
		this.province_id = province_id;
	}

	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}
}
