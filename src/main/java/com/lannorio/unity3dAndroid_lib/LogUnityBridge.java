/*
 * Registration through logSdkRegisterWithAppId hands the SDK the Application of Unity's current
 * activity, so a live Unity activity is needed at that point. The log level methods, clean,
 * getDeviceId and upload call static JMNorredex methods. Remote streaming is switched on and off
 * through logConnect and disconnect on the manager singleton.
 */
package com.lannorio.unity3dAndroid_lib;

import com.dalvatra.jmlogdv.JMNorredex;
import com.dalvatra.jmlogdv.JMNorredexManger;
import com.dalvatra.jmlogdv.UploadCallBack;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends log SDK calls from Unity on to JMNorredex and returns upload results to the Plugins object.
 */
public class LogUnityBridge {

    public void nativeToUnity3d(String param) {
        // Unlike the other bridges, the payload carries no unityMessageId, so Unity cannot tell
        // the results of concurrent uploads apart.
        UnityPlayer.UnitySendMessage("Plugins", "OnLogSDKResult", param);
    }

    public void setDebugEnable(boolean enable) {
        JMNorredexManger.Companion.getInstance().setDebug(enable);
    }

    public void logSdkRegisterWithAppId(String appId, String appSecret, int filesize, int filenum, int expiryDate) {
        JMNorredexManger.Companion.getInstance().register(UnityPlayer.currentActivity.getApplication(), appId, appSecret, filesize, filenum, expiryDate);
    }

    public void logInfo(String tag, String msg) {
        JMNorredex.info(tag, msg);
    }

    public void logDebug(String tag, String msg) {
        JMNorredex.debug(tag, msg);
    }

    public void logWarning(String tag, String msg) {
        JMNorredex.warning(tag, msg);
    }

    public void logError(String tag, String msg) {
        JMNorredex.error(tag, msg);
    }

    public void clean() {
        JMNorredex.clean();
    }

    public String getDeviceId() {
        return JMNorredex.getDeviceId();
    }

    public void logFileUploadLogsBy(String userId, long startTimestamp, long endTimestamp) {
        // The upload callback sends something to Unity on both paths. It sends a {code, message}
        // object, or a plain string that is not JSON if building the object throws.
        JMNorredex.upload(userId, startTimestamp, endTimestamp, new UploadCallBack() {
            @Override
            public void invoke(int code, String response) {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("code", code);
                    jsonData.put("message", response);
                    nativeToUnity3d(jsonData.toString());
                } catch (JSONException e) {
                    nativeToUnity3d("上传日志异常");
                }

            }
        });
    }

    /**
     * @param serverAddress Remote log server address
     * @param port Remote log server port
     */
    public void logConnect(String serverAddress, int port) {
        JMNorredexManger.Companion.getInstance().attachRemote(serverAddress, port);
    }

    public void disconnect() {
        JMNorredexManger.Companion.getInstance().detachRemote();
    }
}
