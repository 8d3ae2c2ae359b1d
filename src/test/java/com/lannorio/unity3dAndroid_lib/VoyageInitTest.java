package com.lannorio.unity3dAndroid_lib;

import static org.junit.Assert.assertEquals;

import com.dalvatra.voyage.enums.BusinessCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoyageInitTest {

    @Test
    public void initFetchesTheConfigOnce() throws Exception {
        UnityGame game = UnityGame.start().initialized();

        game.bridge.init("again", "voyage-demo", "demo-app-key", true);
        JSONObject again = game.reply("again");
        assertEquals(BusinessCode.INIT_DUPLICATE.getCode(), again.getInt("code"));
    }
}
