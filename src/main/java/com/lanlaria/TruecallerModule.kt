/*
 * Runs Truecaller's OAuth sign-in with PKCE for a React Native promise and returns the
 * authorization code. requestAuthorization checks for a FragmentActivity, an idle flow, and an SDK
 * that initialises and reports itself usable. It then stores a new verifier, a random state and
 * the caller's promise before the SDK starts. The SDK replies through the shared callback,
 * directly or after onActivityResult forwards a result to it. Every reply goes through settle,
 * which completes the stored promise once and clears the per-flow fields.
 */
package com.lanlaria

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.truecaller.android.sdk.oAuth.CodeVerifierUtil
import com.truecaller.android.sdk.oAuth.TcOAuthCallback
import com.truecaller.android.sdk.oAuth.TcOAuthData
import com.truecaller.android.sdk.oAuth.TcOAuthError
import com.truecaller.android.sdk.oAuth.TcSdk
import com.truecaller.android.sdk.oAuth.TcSdkOptions
import java.security.SecureRandom
import java.util.Locale

/**
 * Drives Truecaller's phone-number verification through the SDK's
 * OAuth 2.0 + PKCE flow and hands the authorization code back to JavaScript.
 *
 * The JS side gets `{ authorizationCode, codeVerifier, state, scopesGranted }`.
 */
class TruecallerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  /** Guards against a second, concurrent OAuth flow clobbering the first. */
  private var pendingPromise: Promise? = null

  /** PKCE material for the in-flight flow, cleared once it settles. */
  private var codeVerifier: String? = null
  /**
   * Random value sent with the request; a success carrying any other state is rejected, so a reply
   * that does not belong to this flow cannot resolve it.
   */
  private var oAuthState: String? = null

  /**
   * Set only after TcSdk.init returns, so an init that throws is tried again on the next call.
   */
  private var initialised = false

  /**
   * Handed to TcSdk.init, so every flow reports here; each outcome goes through settle, so only
   * the first outcome of a flow reaches JS.
   */
  private val callback = object : TcOAuthCallback {
    override fun onSuccess(tcOAuthData: TcOAuthData) {
      // Pair the authorization code with the verifier generated for this flow.
      val result = if (tcOAuthData.state != oAuthState) {
        // The early return skips the resolve below, and the state check must come before any
        // settle because settle clears oAuthState.
        settle { it.reject(E_FAILED, "Truecaller returned an unexpected state") }
        return
      } else {
        Arguments.createMap().apply {
          putString("authorizationCode", tcOAuthData.authorizationCode)
          // settle sets codeVerifier to null, so it has to be copied into the map before the
          // resolve runs.
          putString("codeVerifier", codeVerifier)
          putString("state", tcOAuthData.state)
          val scopes = Arguments.createArray()
          for (scope in tcOAuthData.scopesGranted) {
            scopes.pushString(scope)
          }
          putArray("scopesGranted", scopes)
        }
      }
      settle { it.resolve(result) }
    }

    override fun onFailure(tcOAuthError: TcOAuthError) {
      // User dismissals become E_CANCELLED, device or account problems E_UNAVAILABLE, and any
      // other error subtype E_FAILED.
      val code = when (tcOAuthError) {
        is TcOAuthError.UserDeniedError,
        is TcOAuthError.UserDeniedByPressingFooterError,
        is TcOAuthError.UserDeniedWhileLoadingError,
        is TcOAuthError.TruecallerClosedError,
        -> E_CANCELLED
        // Device-level problems are reported as unavailable rather than failed.
        is TcOAuthError.DeviceNotSupported,
        is TcOAuthError.TruecallerNotInstalledError,
        is TcOAuthError.TruecallerActivityNotFoundError,
        is TcOAuthError.InvalidAccountStateError,
        -> E_UNAVAILABLE
        else -> E_FAILED
      }
      settle { it.reject(code, "Truecaller sign-in failed: ${tcOAuthError.errorMessage}") }
    }

    // The flow cannot finish here, so the pending promise is rejected as unavailable whatever
    // error is passed.
    override fun onVerificationRequired(error: TcOAuthError?) {
      settle { it.reject(E_UNAVAILABLE, "Truecaller cannot verify this number on this device") }
    }
  }

  private val activityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity?,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      // Only Truecaller's result, delivered to a FragmentActivity, is handled here.
      if (activity !is FragmentActivity || requestCode != 100) return
      // An exception thrown while handing the result to the SDK rejects the pending flow instead
      // of leaving the listener.
      runCatching {
        TcSdk.getInstance().onActivityResultObtained(activity, requestCode, resultCode, data)
      }.onFailure { error ->
        settle { it.reject(E_FAILED, error.message ?: "Truecaller sign-in failed", error) }
      }
    }
  }

  init {
    // Registered once per module instance; other request codes and non-fragment activities are
    // ignored in onActivityResult.
    reactContext.addActivityEventListener(activityEventListener)
  }

  @ReactMethod
  fun isUsable(promise: Promise) {
    // Any exception from init or from the usability check turns into false, so this promise never
    // rejects.
    promise.resolve(
      runCatching {
        ensureInitialised()
        TcSdk.getInstance().isOAuthFlowUsable
      }.getOrDefault(false),
    )
  }

  @ReactMethod
  fun requestAuthorization(promise: Promise) {
    val activity = currentActivity
    if (activity !is FragmentActivity) {
      promise.reject(E_UNAVAILABLE, "Truecaller needs a foreground activity")
      return
    }
    // Only one flow at a time: the second caller is rejected, and the first keeps its promise,
    // verifier and state.
    if (pendingPromise != null) {
      promise.reject(E_FAILED, "A Truecaller sign-in is already in progress")
      return
    }

    runCatching { ensureInitialised() }.onFailure { error ->
      promise.reject(E_UNAVAILABLE, error.message ?: "Truecaller SDK is not configured", error)
      return
    }

    val sdk = TcSdk.getInstance()
    if (!sdk.isOAuthFlowUsable) {
      promise.reject(E_UNAVAILABLE, "Truecaller is not available on this device")
      return
    }

    // Both values must exist before any field is stored, so a failure here leaves no pending flow
    // behind.
    val verifier = CodeVerifierUtil.generateRandomCodeVerifier()
    val challenge = verifier?.let { CodeVerifierUtil.getCodeChallenge(it) }
    if (verifier == null || challenge == null) {
      promise.reject(E_FAILED, "Could not generate a Truecaller code challenge")
      return
    }

    val state = randomState()
    // All three fields are set before getAuthorizationCode, because the callback compares
    // oAuthState and calls settle as soon as the SDK replies.
    codeVerifier = verifier
    oAuthState = state
    pendingPromise = promise

    sdk.setCodeChallenge(challenge)
    sdk.setOAuthState(state)
    sdk.setOAuthScopes(arrayOf("profile", "phone", "openid"))
    sdk.setLocale(Locale.getDefault())
    sdk.getAuthorizationCode(activity)
  }

  private fun ensureInitialised() {
    if (initialised) return
    // The builder receives the shared callback, so every later flow on this SDK reports through
    // it.
    TcSdk.init(
      TcSdkOptions.Builder(reactApplicationContext, callback)
        .sdkOptions(32)
        .consentHeadingOption(0)
        .footerType(4)
        .ctaText(0)
        .buttonShapeOptions(128)
        .build(),
    )
    initialised = true
  }

  /**
   * Takes the pending promise and clears the per-flow fields before running action, so a second
   * outcome for the same flow finds nothing and returns; with no flow pending, it does nothing.
   */
  private fun settle(action: (Promise) -> Unit) {
    val promise = pendingPromise ?: return
    pendingPromise = null
    codeVerifier = null
    oAuthState = null
    action(promise)
  }

  private fun randomState(): String {
    // 16 random bytes give 32 lowercase hex characters; for example, bytes 0x0a and 0xff begin the
    // string with 0aff.
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    return bytes.joinToString(separator = "") { "%02x".format(it) }
  }

  companion object {
    const val NAME = "AlfaTruecaller"

    /**
     * Codes passed to promise.reject; every rejection from this module uses one of these three.
     */
    private const val E_UNAVAILABLE = "E_UNAVAILABLE"
    private const val E_CANCELLED = "E_CANCELLED"
    private const val E_FAILED = "E_FAILED"
  }
}
