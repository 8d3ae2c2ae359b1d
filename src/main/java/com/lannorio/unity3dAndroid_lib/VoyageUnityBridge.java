/*
 * Connects Unity to the Voyage account, payment and analytics SDK. Unity calls a public method,
 * which forwards to VoyageApi or AppsflyerEventBusiness, and the SDK's JSON result comes back
 * through invokeCallback. A non-null unityMessageId sends the result, with the id added, to
 * OnRequestSDKResult; a null id, as used by registerGlobalCallback, broadcasts it to
 * OnSDKNotificationCallback. JSON strings from Unity for role info, purchase extras and event data
 * are turned into maps by parseExtraJson first. Login and binding calls pass the application
 * context of Unity's current activity.
 */
package com.lannorio.unity3dAndroid_lib;

import com.dalvatra.lib.api.IJsonCallback;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.voyage.VoyageApi;
import com.dalvatra.voyage.business.AppsflyerEventBusiness;
import com.dalvatra.voyage.enums.UploadRoleType;
import com.dalvatra.voyage.model.request.GameRoleInfoParam;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoyageUnityBridge {

    /**
     * The Unity GameObject with this name receives both request replies and broadcasts, so it must
     * exist in the scene.
     */
    private static final String PLUGINS_NAME = "VoyageUnityBridge";

    private void nativeToUnity3d(String param) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnRequestSDKResult", param);
    }

    private void broadcastToUnity3d(String param) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnSDKNotificationCallback", param);
    }

    //////////////////////////////////////////////////////////////////////
    // 帮助函数

    /**
     * 构建unity结构
     *
     * @param unityMessageId:unity可以传递该参数，否则无法确定回调函数
     */
    private String getCommonJsonObj(final String unityMessageId, String jsonData) {
        // Adds unityMessageId to the SDK's JSON. When the result is not a JSON object, the
        // fallback below still gives Unity a reply object.
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            if (null != unityMessageId) {
                jsonObject.put("unityMessageId", unityMessageId);
            }
            return jsonObject.toString();
        } catch (JSONException e) {
        }
        // With id "login_1" and text that does not parse, Unity receives {"unityMessageId":
        // "login_1", "code": -1000, "message": ...}. With a null id it receives the same object
        // without the id field.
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
     * 通知unity回调
     *
     * @param unityMessageId 回调到指定Component，为空时广播通知
     */
    private IJsonCallback invokeCallback(final String unityMessageId) {
        // The SDK's code and message are dropped and only result is forwarded, so status must be
        // read from inside that JSON.
        return new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                if (null != unityMessageId) {
                    nativeToUnity3d(getCommonJsonObj(unityMessageId, result));
                } else {
                    broadcastToUnity3d(getCommonJsonObj(null, result));
                }
            }
        };
    }

    /**
     * 将String类型解析成Map，用于解析扩展字段
     *
     * @param jsonData 扩展字段
     * @return 解析扩展字段
     */
    private Map<String, Object> parseExtraJson(String jsonData) {
        // Returns an empty map rather than null when jsonData is not a JSON object, so callers can
        // iterate without checks. Values keep their parsed JSON types: numbers stay numbers,
        // nested objects stay JSONObject, and JSON null stays JSONObject.NULL.
        Map<String, Object> jsonMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            Iterator<String> keyIterator = jsonObject.keys();
            String keyStr;
            Object keyValue;
            while (keyIterator.hasNext()) {
                keyStr = keyIterator.next();
                keyValue = jsonObject.get(keyStr);
                jsonMap.put(keyStr, keyValue);
            }
            return jsonMap;
        } catch (JSONException e) {
        }
        return jsonMap;
    }

    /**
     * A missing or null entry yields defaultResult and leaves the map unchanged. Only a present
     * key is removed, so with remove true the known keys are used up and whatever is left counts
     * as extras.
     */
    private Object getObjFromMap(Map<String, Object> jsonMap, String key, Object defaultResult, boolean remove) {
        Object object = jsonMap.get(key);
        if (object == null)
            return defaultResult;
        if (remove) {
            jsonMap.remove(key);
        }
        return object;
    }
    //////////////////////////////////////////////////////////////////////

    /**
     * 强制将日志写入文件
     */
    public void setDebugEnable() {
        ILogger.forceFlushToFile();
    }

    /**
     * 补单检测
     */
    public void checkUnhandledPurchase() {
        VoyageApi.Companion.getInstance().checkUnhandledPurchase(new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String result) {
                // Bypasses invokeCallback: the raw result goes to its own Unity method, with no
                // unityMessageId and no -1000 fallback.
                UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnCheckUnhandledPurchaseCallback", result);
            }
        });
    }

    /**
     * 注册全局回调函数，用于回调全局通知
     */
    public void registerGlobalCallback() {
        // Passing null selects the broadcast branch, so every global notification goes to
        // OnSDKNotificationCallback.
        VoyageApi.Companion.getInstance().registerGlobalCallback(invokeCallback(null));
    }

    /**
     * SDK初始化，用于初始化VoyageSDK
     *
     * @param unityMessageId 回调函数
     * @param appId          appId
     * @param appKey         appKey
     * @param isSandBox      是否沙盒环境
     */
    public void init(final String unityMessageId, String appId, String appKey, boolean isSandBox) {
        VoyageApi.Companion.getInstance().init(appId, appKey, isSandBox, invokeCallback(unityMessageId));
    }

    /**
     * 自动登录
     *
     * @param unityMessageId unityMessageId:回调函数
     */
    public void autoLogin(String unityMessageId) {
        VoyageApi.Companion.getInstance().autoLogin(invokeCallback(unityMessageId));
    }

    /**
     * 游客登录认证
     *
     * @param unityMessageId 回调函数
     * @param persistGuestId 是否保留游客ID
     */
    public void guestLogin(final String unityMessageId, boolean persistGuestId) {
        VoyageApi.Companion.getInstance().guestLogin(persistGuestId, invokeCallback(unityMessageId));
    }

    /**
     * 使用谷歌旧版登录进行登录认证
     *
     * @param unityMessageId 回调函数
     */
    public void googleLoginLegacy(final String unityMessageId) {
        // The legacy and new Google flows differ only in which VoyageApi method runs; both pass
        // the application context, not the activity.
        VoyageApi.Companion.getInstance().googleLoginLegacy(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(unityMessageId));
    }

    /**
     * 使用谷歌新版登录进行登录认证，对于使用新版的游戏登录使用
     *
     * @param unityMessageId 回调函数
     */
    public void googleLogin(final String unityMessageId) {
        VoyageApi.Companion.getInstance().googleLogin(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(unityMessageId));
    }

    /**
     * 使用Facebook进行登录认证
     *
     * @param unityMessageId 回调函数
     */
    public void facebookLogin(final String unityMessageId) {
        VoyageApi.Companion.getInstance().facebookLogin(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(unityMessageId));
    }

    /**
     * 使用Line进行登录认证
     *
     * @param unityMessageId 回调函数
     */
    public void lineLogin(final String unityMessageId) {
        VoyageApi.Companion.getInstance().lineLogin(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(unityMessageId));
    }

    /**
     * 上报角色信息（创建、更新）
     *
     * @param roleInfo 角色信息，其余字段作为扩展信息上报
     * @param isCreate 是否为创建角色
     */
    public void uploadRoleInfo(final String unityMessageId, String roleInfo, boolean isCreate) {
        Map<String, Object> jsonMap = parseExtraJson(roleInfo);
        // Each named key is removed as it is read, so the loop below sees only fields outside
        // GameRoleInfoParam. For example, {"roleId":"r1","roleLv":12,"guild":"x"} gives roleId
        // "r1", roleLevel "12", guild "" and one extra entry guild=x. Missing numeric fields
        // become "0" and missing text fields become "".
        String serverId = getObjFromMap(jsonMap, "serverId", "", true).toString();
        String serverName = getObjFromMap(jsonMap, "serverName", "", true).toString();
        String roleId = getObjFromMap(jsonMap, "roleId", "", true).toString();
        String roleName = getObjFromMap(jsonMap, "roleName", "", true).toString();
        String roleLevel = getObjFromMap(jsonMap, "roleLv", 0, true).toString();
        String chapter = getObjFromMap(jsonMap, "chapter", "", true).toString();
        String combatPower = getObjFromMap(jsonMap, "rolePower", 0, true).toString();
        String balance = getObjFromMap(jsonMap, "roleBalance", 0, true).toString();
        String vipLevel = getObjFromMap(jsonMap, "vipLv", 0, true).toString();
        String guild = getObjFromMap(jsonMap, "guildName", "", true).toString();

        // The argument order differs from the extraction order above: balance comes before
        // combatPower, and chapter is last.
        GameRoleInfoParam gameRoleInfo = new GameRoleInfoParam(serverId, serverName, roleId, roleName, roleLevel, balance, combatPower, vipLevel, guild, chapter);
        //遍历其他扩展字段
        for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
            // Extra values become strings through toString, so nested objects arrive as JSON text
            // and JSON null as the string "null".
            gameRoleInfo.addExtInfo(entry.getKey(), entry.getValue().toString());
        }
        UploadRoleType roleType = isCreate ? UploadRoleType.CREATE : UploadRoleType.UPDATE;
        VoyageApi.Companion.getInstance().uploadGameRoleInfo(gameRoleInfo, roleType, invokeCallback(unityMessageId));
    }

    /**
     * 账号注销检测，该函数会检测账号是否可注销以及获取相关注销信息
     *
     * @param unityMessageId unityMessageId:回调函数
     * @param waitDays       等待注销天数
     */
    public void closeAccountCheck(final String unityMessageId, int waitDays) {
        VoyageApi.Companion.getInstance().closeAccountCheck(waitDays, invokeCallback(unityMessageId));
    }

    /**
     * 账号注销确认
     *
     * @param unityMessageId unityMessageId:回调函数
     * @param confirm        是否确认注销
     */
    public void closeAccountComplete(final String unityMessageId, boolean confirm) {
        VoyageApi.Companion.getInstance().closeAccountComplete(confirm, invokeCallback(unityMessageId));
    }

    /**
     * 继续登录
     *
     * @param unityMessageId unityMessageId:回调函数
     * @param traceId        traceId
     */
    public void continueLogin(final String unityMessageId, String traceId) {
        VoyageApi.Companion.getInstance().continueLogin(traceId, invokeCallback(unityMessageId));
    }

    /**
     * 购买订单
     *
     * @param unityMessageId 回调
     * @param cpOrderId      游戏订单号
     * @param productId      商品id，用于google返回对应的商品
     * @param jsonData       扩展字段
     */
    public void purchase(final String unityMessageId, String cpOrderId, String productId, String jsonData) {
        // If jsonData is empty or not a JSON object, the extras map is empty, so the purchase
        // still goes ahead with no extra fields.
        VoyageApi.Companion.getInstance().purchase(cpOrderId, productId, parseExtraJson(jsonData), invokeCallback(unityMessageId));
    }

    /**
     * 商品检测
     *
     * @param unityMessageId 回调
     * @param productId      商品ID
     */
    public void productCheck(final String unityMessageId, String productId) {
        VoyageApi.Companion.getInstance().productCheck(productId, invokeCallback(unityMessageId));
    }

    /**
     * 订单查询
     *
     * @param unityMessageId 回调
     * @param cpOrderId      游戏订单号
     */
    public void orderQuery(final String unityMessageId, String cpOrderId) {
        VoyageApi.Companion.getInstance().orderQuery(cpOrderId, invokeCallback(unityMessageId));
    }

    /**
     * 登出
     *
     * @param unityMessageId 回调函数
     */
    public void logout(final String unityMessageId) {
        VoyageApi.Companion.getInstance().logout(invokeCallback(unityMessageId));
    }

    /**
     * 游客账号绑定谷歌账号（旧版登录认证）
     *
     * @param unityMessageId 回调函数，获取绑定结果
     */
    public void guestBoundGoogleLegacy(final String unityMessageId) {
        VoyageApi.Companion.getInstance().guestBoundGoogleLegacy(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(unityMessageId));
    }

    /**
     * 游客账号绑定谷歌账号（新版登录认证）
     *
     * @param unityMessageId 回调函数，获取绑定结果
     */
    public void googleBound(final String unityMessageId) {
        // Unity's googleBound maps to the SDK's guestBoundGoogle; the Facebook and Line versions
        // follow the same pattern.
        VoyageApi.Companion.getInstance().guestBoundGoogle(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(unityMessageId));
    }

    /**
     * 游客账号绑定Facebook账号
     *
     * @param unityMessageId 回调函数，获取绑定结果
     */
    public void facebookBound(final String unityMessageId) {
        VoyageApi.Companion.getInstance().guestBoundFacebook(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(unityMessageId));
    }

    /**
     * 游客账号绑定Line账号
     *
     * @param unityMessageId 回调函数，获取绑定结果
     */
    public void lineBound(final String unityMessageId) {
        VoyageApi.Companion.getInstance().guestBoundLine(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(unityMessageId));
    }

    /**
     * 获取商品详情
     *
     * @param unityMessageId 回调函数
     * @param productId      商品id，用于google返回对应的商品
     */
    public void getProductDetail(final String unityMessageId, String productId) {
        VoyageApi.Companion.getInstance().productDetail(productId, invokeCallback(unityMessageId));
    }

    /**
     * 获取谷歌aaid
     *
     * @return 获取谷歌aaid
     */
    public String getAaid() {
        // Returned to Unity directly rather than through a callback.
        return VoyageApi.Companion.getInstance().getAaid();
    }

    /**
     * 获取用户Android ID
     *
     * @return 获取用户Android ID
     */
    public String getAndroidID() {
        return VoyageApi.Companion.getInstance().getAndroidID();
    }

    //////////////////////////////////////////////////////////////////////
    // 以下接口为Appsflyer事件接口桥接
    //////////////////////////////////////////////////////////////////////

    /**
     * 上报注册完成
     *
     * @param uId 用户Uid
     */
    public void reportRegisterComplete(String uId) {
        AppsflyerEventBusiness.INSTANCE.reportRegisterComplete(uId);
    }

    /**
     * 上报事件
     *
     * @param eventName 事件名称
     * @param data      事件数据（JSON格式）
     */
    public void logEvent(String eventName, String data) {
        // Event parameters keep their parsed JSON types in the map given to
        // AppsflyerEventBusiness. If data does not parse, the event is logged with no parameters.
        Map<String, Object> datas = parseExtraJson(data);
        AppsflyerEventBusiness.INSTANCE.logEvent(eventName, datas);
    }

    /**
     * 启动Appsflyer
     *
     * @param uId 用户Uid
     */
    public void startAppsFlyer(String uId) {
        // Starts AppsFlyer through VoyageApi, whereas the other analytics methods here call
        // AppsflyerEventBusiness directly.
        VoyageApi.Companion.getInstance().startAppsFlyer(uId);
    }

    /**
     * 设置补充数据
     *
     * @param datas 补充数据
     */
    public void setAdditionalData(String datas) {
        // Parsed with parseExtraJson, so a string that does not parse passes an empty map.
        Map<String, Object> data = parseExtraJson(datas);
        AppsflyerEventBusiness.INSTANCE.setAdditionalData(data);
    }
    //////////////////////////////////////////////////////////////////////
}
