package com.bratavia.wateratmrechargebluetooth;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.orm.SugarApp;

/**
 * The Application the manifest names: SugarApp initialises Sugar ORM, and WorkManager takes its
 * Configuration from here when it first starts, as no ContentProvider initialises it.
 */
public class WaterAtmApplication extends SugarApp implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setDefaultProcessName(getPackageName())
                .build();
    }
}
