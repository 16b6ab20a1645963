package com.bratavia.wateratmrechargebluetooth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/*
Uses: WorkManager to upload the unsent records in the background, through UploadService's upload
 */

public class UploadWorkService extends Worker {

    public UploadWorkService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        UploadService uploadService = new UploadService();
        uploadService.onUpload();
        // Ends the Timer thread that the service holds; this run needs no timer.
        uploadService.onDestroy();
        return Result.success();
    }
}
