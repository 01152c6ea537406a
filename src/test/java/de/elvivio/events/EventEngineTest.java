/*
 * Tests that event counts are kept per engine name and key, and that a new engine with the same
 * name reads the stored counts. The static engine counts "dialog" up from zero. In the "coupons"
 * engine, one key is fired, reset and fired again.
 */
package de.elvivio.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventEngineTest {

    @Test
    public void countsPersistPerEngineAndKey() {
        Context context = RuntimeEnvironment.getApplication();
        EventEngine.init(context);
        assertTrue(EventEngine.getState("dialog").neverOccurred());
        assertEquals(1, EventEngine.fire("dialog").count());
        assertEquals(2, EventEngine.fire("dialog").count());

        EventEngine coupons = new EventEngine(context, "coupons");
        // After the reset, only the second fire, with 2, makes up the count read back below.
        coupons.fireEvent("12/X1", 3);
        coupons.resetEvent("12/X1");
        coupons.fireEvent("12/X1", 2);
        assertEquals(2, new EventEngine(context, "coupons").getEventState("12/X1").count());
        // "dialog" was fired through the static engine only, so this engine reads 0 for it.
        assertEquals(0, coupons.getEventState("dialog").count());
    }
}
