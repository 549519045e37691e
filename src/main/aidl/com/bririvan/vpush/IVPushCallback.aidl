package com.bririvan.vpush;

interface IVPushCallback {
    boolean onMessageReceived(String title, String messageType, String message, in Map data);
    void onEventCallback(String event, String data);
}
