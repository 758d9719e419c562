/*
 * A plain holder whose id and name writeAdminLoginSetting stores as the current login.
 */
package com.obnevia.yatravel;

/**
 * An admin user, such as a city's tourism office, as login_admin returns it.
 */
public class User {
	public int id;
	public String name;
}
