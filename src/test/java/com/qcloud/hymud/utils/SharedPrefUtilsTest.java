/*
 * Checks SharedPrefUtils defaults for missing keys, round-trips of each value type, and that
 * strings end up in the DaSenLin_Pref preferences file.
 */
package com.qcloud.hymud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefUtilsTest {
    @Test
    public void storesEachTypeAndReadsDefaultsForMissingKeys() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SharedPrefUtils.getBoolean(context, "b"));
        // Missing int and long keys read as -1, while a missing float reads as 0.
        assertEquals(-1, SharedPrefUtils.getInt(context, "i"));
        assertEquals(0f, SharedPrefUtils.getFloat(context, "f"), 0f);
        assertEquals(-1L, SharedPrefUtils.getLong(context, "l"));
        assertNull(SharedPrefUtils.getString(context, "s"));

        SharedPrefUtils.setBoolean(context, "b", true);
        SharedPrefUtils.setInt(context, "i", 7);
        SharedPrefUtils.updateFloat(context, "f", 1.5f);
        // 1L << 40 is 1099511627776, above the int range, so the long must come back untruncated.
        SharedPrefUtils.setLong(context, "l", 1L << 40);
        SharedPrefUtils.setString(context, "s", "hero");
        SharedPrefUtils.updateString(context, "s", "勇者");
        assertTrue(SharedPrefUtils.getBoolean(context, "b"));
        assertEquals(7, SharedPrefUtils.getInt(context, "i"));
        assertEquals(1.5f, SharedPrefUtils.getFloat(context, "f"), 0f);
        assertEquals(1L << 40, SharedPrefUtils.getLong(context, "l"));
        // Reads the raw preferences file so the test confirms both the file name and that
        // updateString replaced "hero".
        assertEquals("勇者", context.getSharedPreferences("DaSenLin_Pref", Context.MODE_PRIVATE).getString("s", null));
    }
}
