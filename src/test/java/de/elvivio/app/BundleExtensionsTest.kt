/*
 * Tests the putValue and getValue bundle extensions. An array and an Int written with putValue
 * must come back through the platform getSerializable, a null String must read back as null, and a
 * data class must read back equal.
 */
package de.elvivio.app

import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BundleExtensionsTest {

    data class Info(val name: String)

    @Test
    fun valuesReadBackAsWrittenAndSerializablesStayReadableAsSuch() {
        val args = Bundle().apply {
            putValue("Items", arrayOf("a", "b"))
            putValue("Index", 2)
            putValue("CouponId", null as String?)
            putValue("Info", Info("x"))
        }
        /**
         * The untyped getSerializable is deprecated on newer API levels, and the array cast is
         * unchecked.
         */
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        assertArrayEquals(arrayOf("a", "b"), args.getSerializable("Items") as Array<String>)
        @Suppress("DEPRECATION")
        assertEquals(2, args.getSerializable("Index") as Int)
        assertNull(args.getValue<String>("CouponId"))
        assertEquals(Info("x"), args.getValue<Info>("Info"))
    }
}
