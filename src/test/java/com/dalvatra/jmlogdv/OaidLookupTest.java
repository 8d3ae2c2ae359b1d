/*
 * Checks that two device id lookups, both started before the identifier service answers, each get
 * their callback exactly once when the answer arrives.
 */
package com.dalvatra.jmlogdv;

import static org.junit.Assert.assertEquals;

import com.blankj.utilcode.util.Utils;
import com.bun.miitmdid.interfaces.IdSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import app.norredex.service.MiitHelper;
import app.norredex.service.OaidHelper;
import kotlin.Unit;

/** The log SDK's device id lookup, as register and an upload start it. */
@RunWith(RobolectricTestRunner.class)
public class OaidLookupTest {

    @Test
    public void overlappingLookupsAreEachAnsweredOnce() {
        // the phone permission is not granted, so the answer waits for the identifier service
        Utils.init(RuntimeEnvironment.getApplication());
        // Cleared so that getInstance below returns a new helper rather than one left over from
        // another test.
        MiitHelper.instance = null;
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        OaidHelper.INSTANCE.fetchOaid(() -> {
            first.incrementAndGet();
            return Unit.INSTANCE;
        });
        // Both lookups are pending at this point; nothing has answered yet.
        OaidHelper.INSTANCE.fetchOaid(() -> {
            second.incrementAndGet();
            return Unit.INSTANCE;
        });
        // Acts as the identifier service's answer, with a supported OAID.
        MiitHelper.getInstance().OnSupport(true, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return "a1b2c3d4-0000-1111";
            }
        });
        // A count of 2 would mean a callback ran twice; a count of 0 would mean a lookup was
        // dropped.
        assertEquals(1, first.get());
        assertEquals(1, second.get());
    }
}
