/*
 * Writes a PSKConfig to an Android Parcel and reads it back through CREATOR, checking that the row
 * id and owner fields survive together with the PSK's own key and 256-bit type.
 */
package com.dallator.cnArcher.base.db.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.dallator.cnArcher.model.PSKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseModelTest {

    @Test
    public void parcelRoundTripKeepsRowIdAndSubclassFields() {
        PSKConfig config = new PSKConfig();
        config.setDbID(42);
        config.setForType("WORK_ORDER");
        config.setForId(7);
        config.setKey("00112233445566778899AABBCCDDEEFF");
        config.setPskType256(1);

        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // The position is reset to 0 after writing; otherwise createFromParcel would start reading
        // at the end of the data.
        parcel.setDataPosition(0);
        PSKConfig copy = PSKConfig.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the copy has been read from it.
        parcel.recycle();

        assertEquals(42, copy.getDbID());
        assertEquals("WORK_ORDER", copy.getForType());
        assertEquals(7, copy.getForId());
        assertEquals("00112233445566778899AABBCCDDEEFF", copy.getKey());
        assertEquals(1, copy.getPskType256());
    }
}
