/*
 * A city read from a JSON object under cityId, cityName and regionName. A missing key gives 0 or
 * an empty string through DataHelper.
 */
package ru.caltaria.stosps.DataModel;

import org.json.JSONObject;

public class City {

    public int id;
    public String name;
    public String regionName;

    public City(JSONObject cityJson) {
        id = DataHelper.getIntFromJson(cityJson, "cityId");
        name = DataHelper.getStringFromJson(cityJson, "cityName");
        regionName = DataHelper.getStringFromJson(cityJson, "regionName");
    }

}
