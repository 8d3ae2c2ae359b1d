/*
 * Application subclass that sets up MultiDex when the base context is attached. On creation it
 * calls DexBridge.appClassOnCreateBefore, then runs the base Application.onCreate, then
 * initialises the Voyage SDK through VoyageApi.onApplicationCreate.
 */
package com.lannorio.unity3dAndroid_lib;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.dalvatra.voyage.VoyageApi;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class VoyageApplication extends Application {

    // SafeDK wrapper around the original onCreate body
    public static void safedk_VoyageApplication_onCreate_e195c12d22eb00f796421294ae1e9cb8(VoyageApplication application) {
        // Runs the base onCreate before the SDK hook. A static method cannot call super on an
        // instance, which is why the private super$onCreate helper exists.
        application.super$onCreate();
        VoyageApi.Companion.getInstance().onApplicationCreate(application);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed right after the base context is attached, because it needs that
        // context and has to be in place before onCreate loads other classes.
        super.attachBaseContext(base);
        //兼容5.0以下的分包策略
        MultiDex.install(this);
    }

    /**
     * 配合VoyageApi实现onApplicationCreate方法，用于初始化SDK
     * 宿主自行继承Application需要调用VoyageApi.Companion.getInstance().onApplicationCreate(this)进行初始化
     */
    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/lannorio/unity3dAndroid_lib/VoyageApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_VoyageApplication_onCreate_e195c12d22eb00f796421294ae1e9cb8(this);
    }

    private void super$onCreate() {
        super.onCreate();
    }
}
