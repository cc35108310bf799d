/*
 * Base user record with uid, nickname, rating and picture. It can be built from JSON, where
 * missing keys become empty strings, or from plain strings, where picture stays null unless a
 * subclass sets it. Comparison is field by field through DataHelper.stringsEquals.
 */
package ru.caltaria.stosps.DataModel;

import org.json.JSONObject;

public class UserData {

	public static final String UID = "uid";
	public static final String NICK_NAME = "name";
	public static final String RATING = "rating";
	public static final String PICTURE = "picture";

	protected String uid;
	protected String name;
	protected String rating;
	protected String picture;

	public UserData(JSONObject jsonObject) {
		uid = DataHelper.getStringFromJson(jsonObject, UID);
		name = DataHelper.getStringFromJson(jsonObject, NICK_NAME);
		rating = DataHelper.getStringFromJson(jsonObject, RATING);
		picture = DataHelper.getStringFromJson(jsonObject, PICTURE);
	}

	// this constructor is intended for non json data loading
	public UserData(String uid,
					   String name,
					   String rating) {
		this.uid = uid;
		this.name = name;
		this.rating = rating;
	}

	/**
	 * Takes a UserData, so it overloads rather than overrides Object.equals; code that compares
	 * through Object, as collections do, does not reach it. Fields are compared null-safely, so
	 * null and "" count as different.
	 */
	public boolean equals(UserData second) {
		if (second == null) return false;

		return DataHelper.stringsEquals(uid, second.getUid()) &&
				DataHelper.stringsEquals(name, second.getName()) &&
				DataHelper.stringsEquals(rating, second.getRating()) &&
				DataHelper.stringsEquals(picture, second.getPicture());
	}

	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public String getRating() {
		return rating;
	}

	public String getUid() {
		return uid;
	}

}
