/*
 * Checks that MultiTask caches each permission answer from its first check: a task that saw
 * network state denied keeps saying so after the grant, while wake lock, first asked after the
 * grant, and a new task both see the permission granted.
 */
package app.media.pipeline

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun permissionAnswerIsCheckedOnceAndKept() {
        val task = MultiTask(0, false)
        assertFalse(task.hasNetworkStatePermission(app))
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK")
        assertFalse(task.hasNetworkStatePermission(app))
        assertTrue(task.hasWakeLockPermission(app))
        assertTrue(MultiTask(0, false).hasNetworkStatePermission(app))
    }
}
