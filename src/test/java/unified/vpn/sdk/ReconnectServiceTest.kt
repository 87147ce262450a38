/*
 * Tests ReconnectService with one handler at a time under Robolectric. Each flow reports a failed
 * start through onVpnStartError, fires simulated default-network changes and checks the starts
 * collected in starts. Other tests call canHandleException directly to pin down each handler's
 * refusals, or round-trip handlers through a Parcel. The top-level capabilities helper is also
 * used by the other test files.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Parcel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Capabilities with only [capability]. */
fun capabilities(vararg capability: Int): NetworkCapabilities =
    ShadowNetworkCapabilities.newInstance().also { caps -> capability.forEach { shadowOf(caps).addCapability(it) } }

@RunWith(RobolectricTestRunner::class)
class ReconnectServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Three transports: hydra has two fallbacks after it, and openvpn is the last one.
     */
    private val request = VpnSessionRequest(SessionConfig("hydra", listOf("hydra", "wireguard", "openvpn")))
    /**
     * c1 is the config that was used, so c2 is the only next config.
     */
    private val credentials = CredentialsResponse(listOf("c1", "c2"), "c1")
    /**
     * Filled by the service's start lambda with each request and reason. JUnit makes a fresh list
     * for each test method.
     */
    private val starts = mutableListOf<Pair<VpnSessionRequest, String>>()

    private fun service(handler: ReconnectExceptionHandler) =
        ReconnectService(context, listOf(handler)) { request, reason -> starts += request to reason }

    /**
     * Delivers one change to every registered callback. ReconnectService reads only the
     * capabilities, not the Network.
     */
    private fun networkChange(vararg capability: Int) =
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks
            .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities(*capability)) }

    /**
     * Rewinds to position 0 after writing, so a creator or readInt reads from the start.
     */
    private fun parcelOf(handler: ReconnectExceptionHandler) =
        Parcel.obtain().apply { handler.writeToParcel(this, 0); setDataPosition(0) }

    @Test
    fun captivePortalReconnectStartsOnNetworkWithoutPortal() {
        // With a limit of 1, the error is taken at attempt 0.
        assertTrue(service(CaptivePortalReconnectionHandler(1))
            .onVpnStartError(request, null, CaptivePortalException(), VpnState.IDLE))
        // A change that is still flagged captive must not run the pending start.
        networkChange(NET_CAPABILITY_CAPTIVE_PORTAL)
        assertTrue(starts.isEmpty())
        // An empty change, not online, still runs the start. By onNetworkChange's condition, this
        // handler must have scheduled it with waitForInternet false.
        networkChange()
        assertEquals(listOf(request to "a_reconnect"), starts)
    }

    @Test
    fun configRotationStartsWithNextConfigOnceOnline() {
        assertTrue(service(SdkConfigRotatorExceptionHandler(1))
            .onVpnStartError(request, credentials, VpnTransportException(true), VpnState.IDLE))
        // Without VALIDATED, isOnline is false, so a start that waits for internet stays pending.
        networkChange()
        assertTrue(starts.isEmpty())
        networkChange(NET_CAPABILITY_VALIDATED)
        // The next config after c1 is c2, and the rest of the request is unchanged.
        assertEquals(listOf(request.copy(config = "c2") to "a_reconnect"), starts)
    }

    @Test
    fun transportFallbackStartsWithNextTransport() {
        assertTrue(service(TransportFallbackHandler(SwitcherParametersReader()))
            .onVpnStartError(request, null, VpnTransportException(false), VpnState.IDLE))
        networkChange(NET_CAPABILITY_VALIDATED)
        // single() fails if no start or more than one start ran.
        val (start, reason) = starts.single()
        assertEquals("wireguard a_reconnect", "${start.sessionConfig.transport} $reason")
    }

    @Test
    fun handlersTravelInParcel() {
        listOf(
            CaptivePortalReconnectionHandler.CREATOR to CaptivePortalReconnectionHandler(4),
            SdkConfigRotatorExceptionHandler.CREATOR to SdkConfigRotatorExceptionHandler(5),
            TransportFallbackHandler.CREATOR to TransportFallbackHandler(SwitcherParametersReader())
        ).forEach { (creator, handler) ->
            val copy = creator.createFromParcel(parcelOf(handler)) as ReconnectExceptionHandler
            // Compares the first int each handler writes, which is the attempt limit in the base
            // writeToParcel, such as 4 or 5.
            assertEquals(parcelOf(handler).readInt(), parcelOf(copy).readInt())
            // Attempt 0 is asserted to be accepted by every recreated copy.
            assertTrue(copy.canHandleException(request, credentials, CaptivePortalException(), VpnState.IDLE, 0))
            // newArray must give an array of the size asked for.
            assertEquals(2, creator.newArray(2).size)
        }
    }

    @Test
    fun captivePortalHandlerTakesOnlyCaptivePortalWithinLimit() {
        val service = service(CaptivePortalReconnectionHandler(1))
        // Not this handler's kind of error, so no handler takes it and attempts stays 0.
        assertFalse(service.onVpnStartError(request, null, VpnTransportException(true), VpnState.IDLE))
        // Taken at attempt 0, which moves attempts to 1.
        assertTrue(service.onVpnStartError(request, null, CaptivePortalException(), VpnState.IDLE))
        // attempts is 1, which is not below the limit of 1, so the error is refused.
        assertFalse(service.onVpnStartError(request, null, CaptivePortalException(), VpnState.IDLE))
    }

    @Test
    fun configRotatorRefusesWithoutNextConfigOrRotation() {
        val handler = SdkConfigRotatorExceptionHandler(3)
        // Without credentials there is no config to rotate to.
        assertFalse(handler.canHandleException(request, null, VpnException(), VpnState.IDLE, 0))
        // c2 is the last of c1 and c2, so no next config exists.
        assertFalse(handler.canHandleException(request, credentials.copy(config = "c2"), VpnException(), VpnState.IDLE, 0))
        // A rotateConfig of false refuses rotation even though c2 remains.
        assertFalse(handler.canHandleException(request, credentials, VpnTransportException(false), VpnState.IDLE, 0))
    }

    @Test
    fun transportFallbackRefusesStateFilteredErrorsAndLastTransport() {
        val handler = TransportFallbackHandler(SwitcherParametersReader())
        // A failure while CONNECTED or PAUSED is refused.
        listOf(VpnState.CONNECTED, VpnState.PAUSED).forEach {
            assertFalse(handler.canHandleException(request, null, VpnException(), it, 0))
        }
        // Each of these four exception kinds is refused, even when IDLE.
        listOf(GenericPermissionException(), ConnectionCancelledException(), StopCancelledException(), WrongStateException())
            .forEach { assertFalse(handler.canHandleException(request, null, it, VpnState.IDLE, 0)) }
        // openvpn is last in the fallbacks, so there is no transport left to fall back to.
        val last = request.copy(sessionConfig = request.sessionConfig.edit().withTransport("openvpn").build())
        assertFalse(handler.canHandleException(last, null, VpnException(), VpnState.IDLE, 0))
    }
}
