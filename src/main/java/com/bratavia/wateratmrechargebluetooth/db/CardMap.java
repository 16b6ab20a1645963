package com.bratavia.wateratmrechargebluetooth.db;

import com.orm.SugarRecord;

/**
 * The card holder's details for a card id, persisted by Sugar ORM. A card may be mapped more
 * than once; readers take the last mapping.
 */
public class CardMap extends SugarRecord {

    public String cardid = "";
    public String name = "";
    public String number = "";
    public String country = "";
    public String state = "";
    public String district = "";
    public String village = "";

    public CardMap() {}

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getDistrict() {
        return district;
    }

    public String getVillage() {
        return village;
    }
}
