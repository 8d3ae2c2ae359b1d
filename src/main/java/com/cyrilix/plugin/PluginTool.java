/*
 * Bridge for the Unity player that exposes asset lookup and reading, the package name and version,
 * a telephony device id, plain-text clipboard access and launching another app by an intent URI.
 * Each public instance method other than Init reads the current activity from UnityPlayer when the
 * cached mActivity is null, so calling Init first is optional. Failures are mostly caught, logged
 * and turned into false or an empty or placeholder value. The clipboard manager is cached in a
 * static field that all instances share.
 */
package com.cyrilix.plugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PluginTool
{
    /**
     * Cached host activity: Init overwrites it on each call, while the other methods fill it only
     * while it is null.
     */
    private Activity mActivity;
    /**
     * Returns false when Unity has no current activity yet, so a caller can try again later.
     */
    public boolean Init()
    {
        Log.d("unity","Init");
        mActivity = UnityPlayer.currentActivity;
        if(null==mActivity)
        {
            Log.d("Unity","mActivity == null");
            return false;
        }
        return true;
    }

    public boolean FileExist(String str)
    {
        try
        {
            Log.d("Unity","FileExist: "+str);
            if(null==mActivity)
                mActivity = UnityPlayer.currentActivity;

            // Opening the asset is the existence test: a missing path throws IOException, which
            // gives false.
            InputStream is = mActivity.getResources().getAssets().open(str);

            is.close();
            return true;
        }
        catch (IOException e)
        {
            Log.e("unity",e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, so a 2500-byte asset takes
     * reads of 1024, 1024 and 452 bytes. On IOException the bytes gathered so far are still
     * returned, and the stream is closed here only when every read succeeds.
     */
    private byte[] readtextbytes(InputStream is)
    {
        Log.d("Unity","readtextbytes");
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int count = 0;
        try
        {
            while ((count = is.read(buf)) != -1)
            {
                outstr.write(buf, 0, count);
            }

            outstr.close();
            is.close();

        }
        catch (IOException e)
        {
            Log.e("Untiy",e.getMessage());
            e.printStackTrace();
        }
        return outstr.toByteArray();
    }

    public String[] GetFiles(String str)
    {
        // Starts empty so that a failed listing returns a zero-length array rather than null.
        String[] strList= new String[0];
        Log.d("unity","GetFiles: "+str);
        try
        {
            if(null==mActivity)
                mActivity = UnityPlayer.currentActivity;

            // Paths are relative to the assets root, and a directory path lists its direct
            // entries.
            strList = mActivity.getResources().getAssets().list(str);

        }
        catch (IOException e)
        {
            Log.e("unity",e.getMessage());
            e.printStackTrace();
        }
        return  strList;
    }
    public byte[] OpenFile(String str)
    {
        Log.d("unity","OpenFile: "+str);
        // Returned unchanged if the asset cannot be opened, so a failed read yields a one-element
        // array, not null.
        byte[] bytedata =new byte[1];
        try
        {
            if(null==mActivity)
                mActivity = UnityPlayer.currentActivity;

             InputStream is = mActivity.getResources().getAssets().open(str);
             if(null!=is)
             {
                 bytedata = readtextbytes(is);
                 is.close();
             }
        }
        catch (IOException e)
        {
            Log.e("unity",e.getMessage());
            e.printStackTrace();
        }
        return bytedata;
    }

    public String GetBundleId() {
        if(null==mActivity)
            mActivity = UnityPlayer.currentActivity;
        return mActivity.getPackageName();
    }

    public String GetBundleVersion() {
        if(null==mActivity)
            mActivity = UnityPlayer.currentActivity;
        try {
            // Flags of 0 ask for no extra package details, since only versionName is used, and any
            // failure gives an empty string.
            PackageInfo packInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            return packInfo.versionName;
        } catch (Exception e) {
          e.printStackTrace();     
        }
        return "";

    }
    
    public String GetDeviceId() {
        if(null==mActivity)
            mActivity = UnityPlayer.currentActivity;
        
        try {
            // The cast and the call both sit inside the try, so a missing permission or a service
            // error gives an empty string.
            return ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();  
        }  
        catch(Exception ex)  
        {  
            ex.printStackTrace();  
            return "";  
        }
    }
    
    public void copyTextToClipboard(final String txt) {  
        if(null==mActivity)
            mActivity = UnityPlayer.currentActivity;
        
        // Fetches the shared static manager again on every call, which also sets it up for
        // getTextFromClipboard.
        clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);  
        // The label only describes the clip, and the text is the clip's content.
        ClipData clip = ClipData.newPlainText("data", txt);  
        clipboard.setPrimaryClip(clip);  
    }    
   
    public static ClipboardManager clipboard;  
    public String getTextFromClipboard() {  
        if(null==mActivity)
            mActivity = UnityPlayer.currentActivity;
        if(null==clipboard)
            clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        
        String data = "";  
        // Reads only when a primary clip exists and is described as plain text, and otherwise
        // returns the empty string.
        if (clipboard != null && clipboard.hasPrimaryClip() &&  
                clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {  
            // Only the first item of the clip is read.
            data = clipboard.getPrimaryClip().getItemAt(0).getText().toString();  
        }  
        return data;  
    }

    public boolean joinQQGroup(String key) {
        Log.d("unity","joinQQGroup: "+ key);
        if(null==mActivity)
            mActivity = UnityPlayer.currentActivity;

        Intent intent = new Intent();
        // The key is appended without encoding as the last query value inside the url parameter,
        // which is already percent-encoded.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D"+key));
        try {
            // True means only that the intent was dispatched, and an exception, such as when no
            // app handles the scheme, gives false.
            PluginTool.safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            Log.e("unity",e.toString());
            return false;
        }
    }
    
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent returns without starting anything.
        if(intent == null)
            return;
        activity.startActivity(intent);
    }
}
