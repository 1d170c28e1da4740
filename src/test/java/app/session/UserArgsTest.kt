/*
 * Checks that UserArgs reads the long stored under "userId" in a Bundle and gives 0 when the key
 * is absent. Robolectric supplies a working Bundle on the JVM.
 */
package app.session

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserArgsTest {
    @Test
    fun readsTheUserIdAndGivesZeroWhenAbsent() {
        assertEquals(42L, UserArgs(Bundle().apply { putLong("userId", 42L) }).userId)
        assertEquals(0L, UserArgs(Bundle()).userId)
    }
}
