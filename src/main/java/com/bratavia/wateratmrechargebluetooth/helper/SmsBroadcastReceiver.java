package com.bratavia.wateratmrechargebluetooth.helper;

public class SmsBroadcastReceiver {

    // The numeric master number that unlocks the local username and password reset
    public static final String MASTER_NUMBER = "7080901020";
}
