/*
 * Keeps process-wide state in static fields. onCreate records the instance, sets the files path,
 * makes the uploads folder and loads the saved login from preferences. The write and clear helpers
 * always change the static fields and the preferences together, so the two stay in step.
 */
package com.obnevia.yatravel;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The application: the backend's address, the app's files folder and the login kept in
 * "USEINFO".
 */
public class YaTravel extends Application {

	/**
	 * Set in onCreate; it is null before the Application has been created.
	 */
	private static YaTravel instance;

	/** The backend's address with no trailing slash; "/appnodes/..." and photo urls follow it. */
	public static String serverBaseUrl = "http://127.0.0.1:3000";
	/** The app's own files folder with no trailing slash; photos are kept under "/uploads". */
	public static String localAppPath;

	/** "normal" for a member, "admin" for an admin, "" when nobody is logged in. */
	public static String loginMemberType = "";
	public static String loginMemberName = "";
	/**
	 * 0 means nobody is logged in, the same value clearSetting writes.
	 */
	public static int loginMemberId = 0;

	public static YaTravel getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		localAppPath = getFilesDir().getAbsolutePath();
		// mkdirs also creates missing parents and does nothing if the folder already exists; its
		// result is ignored.
		new File(localAppPath + "/uploads").mkdirs();

		SharedPreferences settings = getSharedPreferences("USEINFO", MODE_PRIVATE);
		// These defaults are the values clearSetting writes, so a first run reads as logged out.
		loginMemberType = settings.getString("loginMemberType", "");
		loginMemberName = settings.getString("loginMemberName", "");
		loginMemberId = settings.getInt("loginMemberId", 0);
	}

	public static void writeMemberLoginSetting(SharedPreferences settings, Member member) {
		writeLoginSetting(settings, "normal", member.name, member.id);
	}

	public static void writeAdminLoginSetting(SharedPreferences settings, User user) {
		writeLoginSetting(settings, "admin", user.name, user.id);
	}

	public static void clearSetting(SharedPreferences settings) {
		writeLoginSetting(settings, "", "", 0);
	}

	private static void writeLoginSetting(SharedPreferences settings, String type, String name, int id) {
		loginMemberType = type;
		loginMemberName = name;
		loginMemberId = id;
		// commit writes synchronously, so the login is already on disk when the call returns.
		settings.edit().putString("loginMemberType", type).putString("loginMemberName", name)
				.putInt("loginMemberId", id).commit();
	}
}
