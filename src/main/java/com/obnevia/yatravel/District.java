/*
 * An immutable name-and-text pair: both fields are set once in the constructor and are only read
 * after that.
 */
package com.obnevia.yatravel;

/**
 * A district of a city with its live information, as get_city_sonwelcome lists them.
 */
public class District {
	private String name;
	private String info;

	public District(String name, String info) {
		this.name = name;
		this.info = info;
	}

	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}
}
