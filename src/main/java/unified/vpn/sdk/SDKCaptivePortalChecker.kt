/*
 * Decides whether the device is behind a captive portal and reports the result through a
 * CompletableCallback, doing the work on the IO dispatcher. If the SDK config reports a fake
 * captive portal, the callback gets a CaptivePortalException at once. Otherwise the check goes to
 * DefaultCaptivePortalChecker, and any error it reports is turned into a CaptivePortalException.
 */
package unified.vpn.sdk

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Проверяем что пользователь
 * находится за captive portal с помощью метода
 * [SDKCaptivePortalChecker.checkCaptivePortal].
 */
class SDKCaptivePortalChecker constructor() : CaptivePortalChecker {

    private val defaultCaptivePortal: CaptivePortalChecker
    private val configSource: UnifiedSdkConfigSource

    init {
     defaultCaptivePortal = DefaultCaptivePortalChecker()
        // The config source is looked up only once, when the checker is built, so later config
        // changes reach it only through this same object.
        configSource = DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java)
    }

    override suspend fun checkCaptivePortal(context: Context, vpnRouter: VpnRouter?, callback: CompletableCallback) {
        withContext(Dispatchers.IO) {
            try {
                if (configSource.isFakeCaptivePortal()) {
                    callback.error(CaptivePortalException())
                } else {
                    handleDefault(context, vpnRouter, callback)
                }
            } catch (e: Throwable) {
                handleDefault(context, vpnRouter, callback)
            }
        }
    }

    private suspend fun handleDefault(context: Context, vpnRouter: VpnRouter?, completableCallback: CompletableCallback) {
        defaultCaptivePortal.checkCaptivePortal(context, vpnRouter, object : CompletableCallback {
            override fun complete() {
                completableCallback.complete()
            }

            override fun error(e: VpnException) {
                // The original exception is dropped, so every failure from the default checker
                // reaches the caller as a plain CaptivePortalException.
                completableCallback.error(CaptivePortalException())
            }

        })
    }
}
