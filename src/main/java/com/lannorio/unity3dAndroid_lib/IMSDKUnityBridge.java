/*
 * Connects Unity C# code to the IMApi chat SDK. Unity calls the public im* methods, which forward
 * their arguments to IMApi.Companion.getInstance(), and results come back as UnitySendMessage
 * calls on the Unity object named Plugins. One-shot requests carry a unityMessageId, which
 * invokeCallback stamps into the JSON reply sent to OnIMRequestSDKResult, so Unity can match each
 * answer to its request. The imRegister* methods install long-lived listeners that send every
 * event to a fixed Unity method, such as OnIMConversationUpdate.
 */
package com.lannorio.unity3dAndroid_lib;

import com.dalvatra.imsdk.IMApi;
import com.dalvatra.lib.api.IJsonCallback;
import com.dalvatra.lib.im.config.IMConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSDKUnityBridge {
    private static final String TAG = "IMSDKUnityBridge";
    /**
     * Name of the Unity GameObject that receives every message this class sends.
     */
    private static final String PLUGINS_NAME = "Plugins";

    /**
     * Set only by imRegisterHandler. onIMOtherPrivate calls it directly, so imRegisterHandler has
     * to run before any private message arrives through either message listener.
     */
    IMPluginCallback m_imPluginCallback = null;
    private void nativeToUnity3d(String param) {
        // Every request reply goes to the single Unity method OnIMRequestSDKResult; Unity tells
        // replies apart by the unityMessageId field inside the JSON.
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMRequestSDKResult", param);
    }

    //////////////////////////////////////////////////////////////
    // native-->unity3d交互
    //////////////////////////////////////////////////////////////
    /**
     * Firebase回调
     */
    public void onIMFirebaseCallback(String jsonData) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMFirebaseCallback", jsonData);
    }

    /**
     * im连接状态回调
     */
    public void onIMConnectStatus(String jsonData) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMConnectStatus", jsonData);
    }

    /**
     * logout im返回
     */
    public void onIMLogoutCallback(String jsonData) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMLogoutCallback", jsonData);
    }

    /**
     * logout in 异地登录返回
     */
    public void onIMOffSiteLogoutCallback(String jsonData) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMOffSiteLogoutCallback", jsonData);
    }

    // region 单聊
    /**
     * 单聊，自己消息状态更新(发送成功或者失败)
     */
    public void onIMUpdatePrivateMsg(String jsonData) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMUpdatePrivateMsg", jsonData);
    }

    /**
     * 单聊，其他用户发来消息
     *
     * @param isNotify 是否是推送通知
     */
    public void onIMOtherPrivate(String jsonData, boolean isNotify) {
        // The handler runs before Unity is notified, so an exception thrown by the handler stops
        // the Unity message from being sent.
        m_imPluginCallback.onIMOtherPrivateNotify(jsonData, isNotify);
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMOtherPrivate", jsonData);
    }
    // endregion

    // region 会话
    /**
     * 会话，会话更新
     */
    public void onIMConversationUpdate(String jsonData) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMConversationUpdate", jsonData);
    }

    /**
     * 会话，会话服务器特殊消息
     */
    public void onIMServerMessage(String jsonData) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMServerMessage", jsonData);
    }

    /**
     * 会话，会话总未读数更新
     */
    public void onIMConversationTotalUnread(String jsonData) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnIMConversationTotalUnread", jsonData);
    }
    // endregion
    //////////////////////////////////////////////////////////////
    private String getCommonJsonObj(String unityMessageId, String jsonData) {
        // Parses the SDK result as a JSON object and adds unityMessageId beside its existing keys;
        // put replaces any key already named unityMessageId.
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            if (null != unityMessageId) {
                jsonObject.put("unityMessageId", unityMessageId);
            }
            return jsonObject.toString();
        } catch (JSONException e) {
        }
        // Reached when jsonData does not parse as a JSON object. Unity then gets a fixed object
        // with code -1000 and the same id, so the waiting request still gets an answer. For id "7"
        // the reply is {"unityMessageId": "7", "code": -1000, "message": ...}.
        if (null != unityMessageId) {
            return String.format("{\n" +
                    "\t\"unityMessageId\": \"%s\",\n" +
                    "\t\"code\": -1000,\n" +
                    "\t\"message\": \"调用异常\"\n" +
                    "}", unityMessageId);
        } else {
            return "{\n" +
                    "\t\"code\": -1000,\n" +
                    "\t\"message\": \"调用异常\"\n" +
                    "}";
        }
    }

    /**
     * Builds a per-request callback that remembers unityMessageId. status and msg are ignored and
     * only res is forwarded, so any error detail has to be inside res. With a null id the result
     * is dropped, whereas VoyageUnityBridge broadcasts it.
     */
    private IJsonCallback invokeCallback(final String unityMessageId) {
        return new IJsonCallback() {
            @Override
            public void onCallback(int status, String msg, String res) {
                if (null != unityMessageId) {
                    nativeToUnity3d(getCommonJsonObj(unityMessageId, res));
                }
            }
        };
    }

    public void imRegisterHandler(IMPluginCallback imPluginCallback) {
        m_imPluginCallback = imPluginCallback;
    }

    public void imSetDebug(boolean isDebug) {
        IMConfig.Companion.require().configLogEnable(isDebug);
    }

    public void imInit(String unityMessageId, String appId, String appSecret, boolean isSrark) {
        // Uses the Application of Unity's current activity, so a Unity activity must exist when
        // this runs.
        IMApi.Companion.getInstance().init(UnityPlayer.currentActivity.getApplication(), appId, appSecret, invokeCallback(unityMessageId));
    }

    public void imLogin(String unityMessageId, String userId, String userSign) {
        IMApi.Companion.getInstance().login(userId, userSign, invokeCallback(unityMessageId));
    }

    public void imLogout(String unityMessageId) {
        IMApi.Companion.getInstance().logout(invokeCallback(unityMessageId));
    }

    /**
     * Logout and off-site login events reach Unity through their own methods rather than
     * OnIMRequestSDKResult, and carry no unityMessageId.
     */
    public void imRegisterLogoutNotification() {
        IJsonCallback callback = new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                onIMLogoutCallback(result);
            }
        };
        IMApi.Companion.getInstance().registerLogoutListener(callback);
    }

    public void imRegisterOffsiteLogout() {
        IJsonCallback callback = new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                onIMOffSiteLogoutCallback(result);
            }
        };
        IMApi.Companion.getInstance().registerOffsiteLoginListener(callback);
    }

    public void imBlacklistAdd(String unityMessageId, String blacklistUserId) {
        IMApi.Companion.getInstance().addBlackList(blacklistUserId, invokeCallback(unityMessageId));
    }

    public void imBlacklistRemove(String unityMessageId, String blacklistUserId) {
        IMApi.Companion.getInstance().removeBlackList(blacklistUserId, invokeCallback(unityMessageId));
    }

    public void imBlacklistCheck(String unityMessageId, String blacklistUserId) {
        IMApi.Companion.getInstance().checkBlackList(blacklistUserId, invokeCallback(unityMessageId));
    }

    public void imBlacklistFrom(String unityMessageId, int pageSize, int pageNum, boolean userCache) {
        // The SDK takes pageNum before pageSize, the reverse of this method's parameter order.
        IMApi.Companion.getInstance().loadBlackList(pageNum, pageSize, userCache, invokeCallback(unityMessageId));
    }

    public void imQueryConversationList(String unityMessageId, int direction, String epoch, int limit) {
        IMApi.Companion.getInstance().loadConversations(epoch, limit, invokeCallback(unityMessageId));
    }

    public void imCreateConversation(String unityMessageId, int conversationType, String withId) {
        // Arguments are swapped for the SDK: withId first, then conversationType.
        IMApi.Companion.getInstance().createConversation(withId, conversationType, invokeCallback(unityMessageId));
    }

    public void imOpenConversation(String conversationId) {
        // Opening and closing a conversation take no callback, so nothing is reported back to
        // Unity.
        IMApi.Companion.getInstance().openConversation(conversationId);
    }

    public void imCloseConversation(String conversationId) {
        IMApi.Companion.getInstance().leaveConversation(conversationId);
    }

    public void imRemoveConversation(String conversationId) {
        // The empty callback sends nothing to Unity, so Unity gets no result for a deletion.
        IMApi.Companion.getInstance().deleteConversation(conversationId, new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
            }
        });
    }

    /**
     * Returns sendTextMessage's string to Unity at once, while the send status arrives later
     * through OnIMUpdatePrivateMsg.
     */
    public String imSendPrivateMessageText(String text, String targetUserId) {
        IJsonCallback callback = new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                onIMUpdatePrivateMsg(result);
            }
        };
        return IMApi.Companion.getInstance().sendTextMessage(targetUserId, text, callback);
    }

    /**
     * Follows the same split as the text path; path is handed to the SDK unchanged as the image
     * location.
     */
    public String imSendPrivateMessageImage(String path, String targetUserId) {
        IJsonCallback callback = new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                onIMUpdatePrivateMsg(result);
            }
        };
        return IMApi.Companion.getInstance().sendImageMessage(targetUserId, path, callback);
    }

    public void imRegisterPrivateMessage() {
        IJsonCallback callback = new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                // Messages from this listener are flagged true and those from the offline listener
                // false; that flag is the only difference IMPluginCallback sees.
                onIMOtherPrivate(result, true);
            }
        };

        IMApi.Companion.getInstance().registerPrivateMessageListener(callback);
    }

    public void imSendPrivateMessageHistoryRecords(String unityMessageId, String conversationId, int limit, String epoch, int direction) {
        // Parameters are reordered for the SDK as limit, direction, epoch.
        IMApi.Companion.getInstance().loadMessages(conversationId, limit, direction, epoch, invokeCallback(unityMessageId));
    }

    public void imRegisterConnectStatus() {
    }

    public void imRegisterConversationListener() {
        IJsonCallback conversationListener = new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                onIMConversationUpdate(result);
            }
        };
        IMApi.Companion.getInstance().registerConversationListener(conversationListener);
    }

    public void imRegisterServerMessageListener() {
        IJsonCallback serverMessageListener = new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                onIMServerMessage(result);
            }
        };
        IMApi.Companion.getInstance().registerServerMessageListener(serverMessageListener);
    }

    // region 消息重发
    public void imResendMessage(String messageId) {
        // The resend result uses OnIMUpdatePrivateMsg, the same Unity method as a fresh send, so
        // Unity handles both through one path.
        IMApi.Companion.getInstance().resendMessage(messageId, new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                onIMUpdatePrivateMsg(result);
            }
        });
    }
    // endregion

    /**
     * initialization Firebase
     */
    public void imRegisterFirebase(final String token) {
        // The token goes straight to bindFirebase, and the bind result is sent to
        // OnIMFirebaseCallback instead of OnIMRequestSDKResult.
        IMApi.Companion.getInstance().bindFirebase(token, new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                onIMFirebaseCallback(result);
            }
        });
    }

    /**
     * get the total count of unread messages.
     **/
    public void imGetTotalUnread(String unityMessageId) {
        // A one-shot query answered through OnIMRequestSDKResult;
        // imRegisterConversationTotalUnreadListener pushes later changes to
        // OnIMConversationTotalUnread.
        IMApi.Companion.getInstance().queryConversationTotalUnread(invokeCallback(unityMessageId));
    }

    /**
     * Listening to total number of new messages
     */
    public void imRegisterConversationTotalUnreadListener() {
        IMApi.Companion.getInstance().registerConversationTotalUnreadListener(new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                onIMConversationTotalUnread(result);
            }
        });
    }

    /**
     * offline message listener
     */
    public void imRegisterOfflineMessageListener() {
        IMApi.Companion.getInstance().registerOfflineMessageListener(new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                // isNotify false marks messages delivered by the offline listener.
                onIMOtherPrivate(result, false);
            }
        });
    }
}
