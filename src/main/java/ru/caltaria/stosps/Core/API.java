/*
 * Constant server base URL and relative paths of the mobile API endpoints under it.
 */
package ru.caltaria.stosps.Core;

public class API {
    public static final String BASE_URL = "https://www.shop.example";
    public static final String LOGOUT = "/api/mobile/logout";
    public static final String PROFILE = "/api/mobile/profile";
    public static final String UPDATE_DEVICE_INFO = "/api/mobile/updateDeviceInfo";
}
