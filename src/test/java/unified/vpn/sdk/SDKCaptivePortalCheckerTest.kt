/*
 * Tests the captive-portal checker against shadow capabilities set on the active network,
 * recording the callback's outcome as a string. It also checks that setting fakeCaptivePortal on
 * the shared UnifiedSdkConfigSource turns a free network into an error.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SDKCaptivePortalCheckerTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The outcome of a check on an active network with only [capability]. */
    private fun check(vararg capability: Int): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Replaces the active network's capabilities, so each check sees only those given.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities(*capability))
        // Stays "none" if neither callback method runs before runBlocking returns.
        var outcome = "none"
        runBlocking {
            SDKCaptivePortalChecker().checkCaptivePortal(context, null, object : CompletableCallback {
                override fun complete() { outcome = "complete" }

                // The simple class name lets assertions compare exception kinds.
                override fun error(e: VpnException) { outcome = e.javaClass.simpleName }
            })
        }
        return outcome
    }

    @Test
    fun captiveNetworkErrs() {
        assertEquals("CaptivePortalException", check(NET_CAPABILITY_CAPTIVE_PORTAL))
    }

    @Test
    fun freeNetworkCompletesUnlessFakeCaptivePortalIsSet() {
        // DepsLocator keeps one instance per class, so this flag is shared beyond this test.
        val configSource = DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java)
        assertEquals("complete", check())
        configSource.fakeCaptivePortal = true
        try {
            assertEquals("CaptivePortalException", check())
        } finally {
            configSource.fakeCaptivePortal = false
        }
    }
}
