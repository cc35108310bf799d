/*
 * User record for the app's own account. It adds account details and an optional city to
 * UserData's uid, nickname, rating and picture. The string constants are key names and the allowed
 * activation status values, and the constructor takes plain strings rather than JSON.
 */
package ru.caltaria.stosps.DataModel;

public class AppUserData extends UserData {

	public static final String FIRST_LOG_IN_AT = "firstLogInAt";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String FULL_NAME = "fullName";
	public static final String AVATAR_URL = "avatarUrl";

	public static final String ACTIVATION_STATUS = "activationStatus";

	/**
	 * Possible values of activationStatus.
	 */
	public final static String AS_ACTIVE = "active";
	public final static String AS_PHONE_NOT_SET = "phoneNotSet";
	public final static String AS_PHONE_NOT_CONFIRMED = "phoneNotConfirmed";
	public final static String AS_EMAIL_NOT_CONFIRMED = "emailNotConfirmed";

	public static final String CAN_OPEN_URL = "canOpenUrl";

	public static final String EMAIL = "email";
	public static final String PHONE = "phone";

	protected String fullName;
	protected String activationStatus;
	protected String email;
	protected String phone;
	protected Boolean canOpenUrl;
	/**
	 * Set only through setCity and null until then; the city getters turn null into 0 and null.
	 */
	protected City city;

	// this constructor is intended for non json data loading
	public AppUserData(String uid,
					   String name,
					   String rating,
					   String picture,
					   String fullName,
					   String activationStatus,
					   String email,
					   String phone,
					   String canOpenUrl) {
		super(uid, name, rating);
		this.picture = picture;

		this.fullName = fullName;

		this.activationStatus = activationStatus;
		this.email = email;
		this.phone = phone;

		// Only the exact string "true" gives true; null, "True" or "1" all give false.
		this.canOpenUrl = (canOpenUrl != null) && canOpenUrl.equals("true");
	}

	/**
	 * Checks length only, not content: any string of 1 to 17 characters passes, an empty or
	 * 18-character string fails.
	 */
	public static boolean isValidPhoneNumber(String phone) {
		if (phone.length() == 0) return false;
		return phone.length() <= 17;
	}

	public String getActivationStatus() {
		return activationStatus;
	}

	public Boolean getCanOpenUrl() {
		return canOpenUrl;
	}

	public int getCityId() {
		if (city == null) return 0;
		return city.id;
	}

	public String getCityName() {
		if (city == null) return null;
		return city.name;
	}

	public String getEmail() {
		return email;
	}

	public String getFullName() {
		return fullName;
	}

	public String getPhone() {
		return phone;
	}

	public void setCity(City city) {
		this.city = city;
	}
}
