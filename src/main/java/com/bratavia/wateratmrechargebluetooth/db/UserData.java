/*
 * Holds one record of a dealer contact, user contact, amount, sector, key, online text and a
 * boolean flag, stored through Sugar ORM by extending SugarRecord. Sugar maps the fields to table
 * columns. Either constructor or the setters fill the fields, and the getters read them back. Only
 * getAmount changes a value on the way out, by rounding it to two decimals.
 */
package com.bratavia.wateratmrechargebluetooth.db;

import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UserData extends SugarRecord {

    public String dealercontact = "";
    public String usercontact = "";
    public double amount = 0.0;
    public String sector = "";
    public String key = "";
    public String online = "";
    public boolean isVaiditySelectable = false;

    /**
     * Sugar ORM needs a no-argument constructor to build instances when it loads rows; fields keep
     * their empty-string, 0.0 and false defaults.
     */
    public UserData() {}
    /**
     * Leaves online at its default empty string; use the seven-argument form to set it.
     */
    public UserData(String dealercontact, String usercontact, double amount, String sector, String key, boolean isVaiditySelectable){
        this.dealercontact = dealercontact;
        this.usercontact = usercontact;
        this.amount = amount;
        this.sector = sector;
        this.key = key;
        this.isVaiditySelectable = isVaiditySelectable;
    }

    public UserData(String dealercontact, String usercontact, double amount, String sector, String key, boolean isVaiditySelectable, String online){
        this.dealercontact = dealercontact;
        this.usercontact = usercontact;
        this.amount = amount;
        this.sector = sector;
        this.key = key;
        this.online = online;
        this.isVaiditySelectable = isVaiditySelectable;
    }



    public String getDealercontact() {
        return dealercontact;
    }

    public void setDealercontact(String dealercontact) {
        this.dealercontact = dealercontact;
    }

    public String getUsercontact() {
        return usercontact;
    }

    public void setUsercontact(String usercontact) {
        this.usercontact = usercontact;
    }

    /**
     * Rounds to two decimals half-up on every read while the stored field keeps full precision, so
     * 12.345 stored comes back as 12.35.
     */
    public double getAmount() {
        return round2(amount);
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isVaiditySelectable() {
        return isVaiditySelectable;
    }

    public void setVaiditySelectable(boolean vaiditySelectable) {
        isVaiditySelectable = vaiditySelectable;
    }

    private Double round2(Double value) {
        // Builds from the double's decimal text rather than its binary value, so 1.005 rounds to
        // 1.01; new BigDecimal(1.005) would hold 1.00499... and give 1.00.
        BigDecimal bd = new BigDecimal(value.toString());
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    @Override
    public String toString() {
        // Prints the unrounded amount field, which can differ from what getAmount returns.
        return "UserData{" +
                "dealercontact='" + dealercontact + '\'' +
                ", usercontact='" + usercontact + '\'' +
                ", amount=" + amount +
                ", sector='" + sector + '\'' +
                ", key='" + key + '\'' +
                ", online='" + online + '\'' +
                ", isVaiditySelectable=" + isVaiditySelectable +
                '}';
    }
}
