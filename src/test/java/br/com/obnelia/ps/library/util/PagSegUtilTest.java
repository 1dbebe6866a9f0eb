/*
 * Checks the device id: readDeviceID gives a 32-character id that is the same on a second call and
 * is the one DataStorageApp keeps, and calculateDeviceId must begin with the IMEI's hash followed
 * by the AND of the hardware and model hashes.
 */
package br.com.obnelia.ps.library.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import br.com.obnelia.ps.library.storage.DataStorageApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PagSegUtilTest {

    @Test
    public void readDeviceIDGivesTheSameIdAgainAndStoresIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The host app holds this permission, which the device id reads the IMEI with.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String id = PagSegUtil.readDeviceID(app);
        assertEquals(32, id.length());
        assertEquals(id, PagSegUtil.readDeviceID(app));
        assertEquals(id, DataStorageApp.getDeviceID(app));
    }

    @Test
    public void calculateDeviceIdPutsTheImeiHashBeforeTheHardwareAndModelOnes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A fixed IMEI makes the expected hash computable in the test.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
        ShadowBuild.setHardware("tensor"); // both hash codes are negative, and so is their AND
        ShadowBuild.setModel("SM-G991B");
        // %08x prints a negative int as its 32-bit two's complement, so each hash fills exactly
        // eight hex digits and the prefix is 16 characters.
        assertEquals(String.format("%08x%08x", "490154203237518".hashCode(), "tensor".hashCode() & "SM-G991B".hashCode()),
                PagSegUtil.calculateDeviceId(app).substring(0, 16));
    }
}
