/*
 * Checks that Persistent writes its settings and history through to SharedPreferences. open builds
 * a fresh instance over the same preferences file each time, so values set through one instance
 * are read back by the next.
 */
package com.quavedor.securedoc.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentTest {

    private Persistent open() {
        Context context = RuntimeEnvironment.getApplication();
        return new Persistent(context.getSharedPreferences("test", Context.MODE_PRIVATE), context);
    }

    @Test
    public void settingsAndHistorySurviveANewInstance() {
        Persistent persistent = open();
        persistent.setSound(false);
        persistent.setVibration(false);
        persistent.setUrlToView("https://example.com/a");
        // Eleven items go into a history of ten: item0 drops out, and item1 to item10 remain in
        // order.
        for (int i = 0; i < 11; i++)
            persistent.addHistoryObject("item" + i);

        Persistent again = open();
        assertFalse(again.getSound());
        assertFalse(again.getVibration());
        assertEquals("https://example.com/a", again.getUrlToView());
        assertEquals(1, again.getFirstTime());
        assertArrayEquals(new String[] {"item1", "item2", "item3", "item4", "item5",
                "item6", "item7", "item8", "item9", "item10"}, again.getHistoryQueue());
    }

    @Test
    public void historyFillsTheFirstEmptySlot() {
        Persistent persistent = open();
        persistent.addHistoryObject("a");
        persistent.addHistoryObject("b");
        // Blanks slot 0 of the returned array. The expected result holds only if that array is the
        // instance's own, so the next add finds slot 0 empty and writes there, leaving b in slot
        // 1.
        persistent.getHistoryQueue()[0] = "";
        persistent.addHistoryObject("c");
        assertEquals("c", open().getHistoryQueue()[0]);
        assertEquals("b", open().getHistoryQueue()[1]);
    }
}
