package com.bratavia.wateratmrechargebluetooth.db;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * A card recharge record, persisted by Sugar ORM in EMBARK_DATA. Sugar stores datetime as epoch
 * milliseconds. status is 0 until the record has been uploaded, then 1.
 */
public class EmbarkData extends SugarRecord {

    public String uid = "";
    public String number = "";
    public String times = "";
    public String validity = "";
    public double balance = 0.0;
    public double rechargeval = 0.0;
    public double total = 0.0;
    public Date datetime;
    public int status = 0;

    public EmbarkData() {}

    public String getUid() {
        return uid;
    }

    public String getNumber() {
        return number;
    }

    public String getTimes() {
        return times;
    }

    public String getValidity() {
        return validity;
    }

    public double getBalance() {
        return balance;
    }

    public double getRechargeval() {
        return rechargeval;
    }

    public double getTotal() {
        return total;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
