// Stand-in for osmdroid-nominatim (moe.sunjiao): the "address" object of a Nominatim reverse-geocoding reply.
package moe.sunjiao.nominatim;

import com.google.gson.annotations.SerializedName;

public class Address {
    public String country;
    @SerializedName("country_code") public String countryCode;
    public String state;
    public String province;
    public String city;
    public String county;
    @SerializedName("city_district") public String cityDistrict;
    public String district;
    public String suburb;
    public String town;
    public String township;
    public String village;
    public String road;
    @SerializedName("house_number") public String houseNumber;
    public String postcode;
}
