package com.bririvan.vpush;

import com.bririvan.vpush.IVPushCallback;

interface IVPushManager {
    void registerApp(String packageName, IVPushCallback callback);
}
