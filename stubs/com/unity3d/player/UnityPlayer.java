package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the Unity engine is not rebuilt here): the activity Unity runs
 * in, and UnitySendMessage, which prints each message and keeps it for the run to read.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent, in order, as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Nothing reaches a GameObject here, unlike Unity, which calls the named method on it.
        messages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
