/*
 * A plain holder built from the four registration values. id stays 0 until a server reply fills
 * it; writeMemberLoginSetting later stores name and id.
 */
package com.obnevia.yatravel;

import com.google.gson.annotations.Expose;

/**
 * A registered member. RegisterActivity posts the four @Expose fields; the server answers with the
 * member and its id.
 */
public class Member {
	public int id;
	@Expose
	public String name;
	@Expose
	public String email;
	@Expose
	public String phone;
	@Expose
	public String password;

	public Member(String name, String email, String phone, String password) {
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.password = password;
	}
}
