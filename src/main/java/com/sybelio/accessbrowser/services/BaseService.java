/*
 * Service base that sets each incoming intent's class loader before the normal start handling and
 * stops the service when its task is removed.
 */
package com.sybelio.accessbrowser.services;

import android.app.Service;
import android.content.Intent;

import com.sybelio.accessbrowser.utils.UtilsCommon;

public abstract class BaseService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UtilsCommon.setIntentClassLoader(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
