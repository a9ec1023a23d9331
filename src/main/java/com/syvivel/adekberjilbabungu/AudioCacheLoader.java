package com.syvivel.adekberjilbabungu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: to be completed (issue 6).
 */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
