package com.syvivel.adekberjilbabungu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: sets a track as ringtone, notification or alarm sound. To be completed (issue 7).
 */
public class SetRingtoneService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
