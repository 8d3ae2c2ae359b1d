/*
 * Single-method callback that IMSDKUnityBridge calls with the JSON of each incoming private
 * message.
 */
package com.lannorio.unity3dAndroid_lib;

public interface IMPluginCallback {
    void onIMOtherPrivateNotify(String jsonData, boolean isNotify);
}
