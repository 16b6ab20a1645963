package com.bratavia.wateratmrechargebluetooth.db;

import com.orm.SugarRecord;

/**
 * The reference of a recharge already credited, persisted by Sugar ORM, so that it is not
 * credited twice.
 */
public class SMSReference extends SugarRecord {

    public String referenceid = "";

    public SMSReference() {}

    public void setReferenceid(String referenceid) {
        this.referenceid = referenceid;
    }
}
