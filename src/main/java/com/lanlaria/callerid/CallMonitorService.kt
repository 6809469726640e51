/*
 * Runs as a foreground service and listens for call state changes, using TelephonyCallback on
 * Android 12 and later and PhoneStateListener on older versions. Each state change is passed to
 * CallStateHandler together with this service, and so is any state that arrives through
 * notifyCallState or a start intent. onCallEnded queues a lookup on one background thread. That
 * thread polls the call log at growing intervals for a row other than the last one shown, filters
 * it through the store, and posts the after-call card to the main thread. The companion keeps the
 * running instance in a volatile field and starts or stops the service.
 */
package com.lanlaria.callerid

import app.aftercall.AfterCallCard
import aftercall.CallLogReader
import app.aftercall.CallRecord
import app.aftercall.CallerIdApi
import app.aftercall.CallerIdStore
import app.aftercall.PhoneFormatter
import com.lanlaria.MainActivity
import com.lanlaria.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Foreground service that listens for call state changes and, once a call has
 * ended, shows the after-call card for the newest call log row.
 */
class CallMonitorService : Service() {
    /**
     * Created in onCreate before the listener is registered and before the instance is published,
     * so lookups and notifyCallState always see it set.
     */
    private lateinit var store: CallerIdStore

    /** Call log lookups, including the waits between them, run off the main thread. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** The card's UI must be constructed and shown on the main thread. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Kept so that unregisterCallStateListener detaches from the same manager; it stays null if
     * the telephony service is missing, which makes unregistering a no-op.
     */
    private var telephonyManager: TelephonyManager? = null
    /**
     * Only one of these two fields is set, chosen by the API level at registration.
     */
    private var phoneStateListener: PhoneStateListener? = null
    private var telephonyCallback: TelephonyCallback? = null

    override fun onBind(intent: Intent?): IBinder? {
        // The service is only started, never bound.
        return null
    }

    override fun onCreate() {
        super.onCreate()
        store = CallerIdStore(this)
        instance = this

        // Called again in onStartCommand, because a service started with startForegroundService
        // must call startForeground soon after it starts.
        startForegroundSafely()
        registerCallStateListener()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundSafely()
        // A call state handed over by `notifyCallState` while the service was not running.
        intent?.getStringExtra("call_state")?.let { state ->
            CallStateHandler.handleCallState(this, state, intent.getStringExtra("call_number"))
        }
        // After the system kills a START_STICKY service, it may recreate it with a null intent;
        // the safe call above then skips the replay.
        return START_STICKY
    }

    override fun onDestroy() {
        // Clears the field only if it still points here, so a newer running instance is not
        // forgotten.
        if (instance === this) {
            instance = null
        }
        unregisterCallStateListener()
        // The card belongs to the main thread. Shutting down the executor afterwards lets queued
        // lookups finish but makes onCallEnded return early.
        mainHandler.post {
            callPopup?.closeCard()
        }
        executor.shutdown()
        super.onDestroy()
    }

    /** Uses `TelephonyCallback` on Android 12+ and `PhoneStateListener` below. */
    private fun registerCallStateListener() {
        // Without a TelephonyManager no listener exists, and the service reacts only to states
        // delivered by intent.
        val manager = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager ?: return
        telephonyManager = manager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback =
                    object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                        override fun onCallStateChanged(state: Int) {
                            // This callback provides no number, so null is passed.
                            CallStateHandler.handleCallState(this@CallMonitorService, stateToString(state), null)
                        }
                    }
                telephonyCallback = callback
                // mainExecutor delivers state changes on the main thread.
                manager.registerTelephonyCallback(mainExecutor, callback)
            } else {
                val listener =
                    object : PhoneStateListener() {
                        @Deprecated("Deprecated in a newer API; kept for older devices")
                        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                            // The legacy listener may supply the number, which is passed along
                            // unchanged.
                            CallStateHandler.handleCallState(this@CallMonitorService, stateToString(state), phoneNumber)
                        }
                    }
                phoneStateListener = listener
                @Suppress("DEPRECATION")
                manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        } catch (securityException: SecurityException) {
            // `READ_PHONE_STATE` was not granted.
            Log.w(TAG, "Call state listener refused: ${securityException.message}")
        }
    }

    private fun unregisterCallStateListener() {
        val manager = telephonyManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback?.let { manager.unregisterTelephonyCallback(it) }
            } else {
                @Suppress("DEPRECATION")
                phoneStateListener?.let { manager.listen(it, PhoneStateListener.LISTEN_NONE) }
            }
        } catch (_: Exception) {
            // Ignored; the service is going away anyway.
        }
        // Cleared even when unregistering throws, so a second call does nothing.
        telephonyCallback = null
        phoneStateListener = null
    }

    /**
     * Maps the integer state to the string constants that notifyCallState and the intent path also
     * carry, so all paths share one handler; unknown values count as idle.
     */
    private fun stateToString(state: Int): String {
        return when (state) {
            TelephonyManager.CALL_STATE_IDLE -> TelephonyManager.EXTRA_STATE_IDLE
            TelephonyManager.CALL_STATE_OFFHOOK -> TelephonyManager.EXTRA_STATE_OFFHOOK
            TelephonyManager.CALL_STATE_RINGING -> TelephonyManager.EXTRA_STATE_RINGING
            else -> TelephonyManager.EXTRA_STATE_IDLE
        }
    }

    private fun startForegroundSafely() {
        try {
            startForeground(NOTIFICATION_ID, createNotification())
        } catch (rejected: Exception) {
            Log.w(TAG, "Could not enter the foreground: ${rejected.message}")
            // If the platform refuses the foreground start, the service stops itself instead of
            // running on without its notification.
            stopSelf()
        }
    }

    private fun createNotification(): Notification {
        // Runs on every call; creating a channel that already exists keeps the user's settings for
        // it.
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_MIN,
                ).apply {
                    description = getString(R.string.channel_description)
                    setShowBadge(false)
                }
            manager.createNotificationChannel(channel)
        }

        val openAppIntent = Intent(this, MainActivity::class.java)
        val contentIntent =
            PendingIntent.getActivity(
                this,
                0,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
            }
        return builder
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
    }

    /** Looks up the call that just ended and shows its card, unless the service is shutting down. */
    fun onCallEnded(since: Long, phoneNumber: String?) {
        // After onDestroy the executor accepts no work, so no lookup is queued for a service that
        // is going away.
        if (executor.isShutdown) return
        try {
            lookUpEndedCall(since, phoneNumber)
        } catch (rejected: Exception) {
            Log.w(TAG, "Dropped an ended call: ${rejected.message}")
        }
    }

    private fun lookUpEndedCall(since: Long, phoneNumber: String?) {
        executor.execute {
            // Can block this background thread for up to the sum of RETRY_DELAYS_MS, 3100 ms.
            val latestCall = waitForNewCall(since)
            if (latestCall == null) {
                Log.i(TAG, "No call log row appeared for the call; nothing to show")
                return@execute
            }
            // Fall back to the number from the call state when the row has none.
            val normalized = PhoneFormatter.normalize(latestCall.number.ifEmpty { phoneNumber ?: "" })
            // Calls without a usable number, and numbers the store ignores, show no card and are
            // not marked as shown.
            if (normalized.isEmpty()) return@execute
            if (store.isIgnored(normalized)) return@execute
            // Recorded before the card is posted and before showPopup checks isEnabled, so the row
            // counts as shown even when no card appears.
            store.markShown(latestCall.id)
            val shownCall =
                if (latestCall.number.isEmpty()) latestCall.copy(number = phoneNumber ?: "") else latestCall
            mainHandler.post { showPopup(shownCall) }
        }
    }

    /**
     * The row for a call that just ended may appear in the call log a little
     * later, so the lookup is repeated after each delay; the row that was shown
     * last does not count as new.
     */
    private fun waitForNewCall(since: Long): CallRecord? {
        // Trace: if a row appears 1 s after the call, the lookups at 0 ms and 500 ms miss it, and
        // the third lookup finds it about 1200 ms in.
        for (delay in RETRY_DELAYS_MS) {
            if (delay > 0L) {
                try {
                    Thread.sleep(delay)
                } catch (interrupted: InterruptedException) {
                    // Restores the thread's interrupt flag and gives up on this call, without
                    // showing a card.
                    Thread.currentThread().interrupt()
                    return null
                }
            }
            val call = CallLogReader.findLatestCall(this, since)
            // A row whose id equals store.lastShownCallId was already handled, so polling
            // continues.
            if (call != null && call.id != store.lastShownCallId) {
                return call
            }
        }
        return null
    }

    /**
     * Read and written only on the main thread: in showPopup, in the close lambda and in the block
     * onDestroy posts.
     */
    private var callPopup: AfterCallCard? = null

    private fun showPopup(latestCall: CallRecord) {
        // When the store is disabled, no card appears, although the row was already marked as
        // shown.
        if (! store.isEnabled) return
        // Close any previous card before showing a new one.
        callPopup?.closeCard()
        // The last argument clears callPopup when AfterCallCard invokes it.
        val card = AfterCallCard(this, store, CallerIdApi(store), latestCall, {
            callPopup = null
        })
        card.showCard()
        callPopup = card
    }

    companion object CallMonitorCompanion {
        private const val CHANNEL_ID = "alfa_caller_id"
        private const val NOTIFICATION_ID = 4711
        private const val TAG = "AlfaCallerId"

        /** Waits in milliseconds before each call log lookup; the first lookup is immediate. */
        private val RETRY_DELAYS_MS = longArrayOf(0L, 500L, 700L, 900L, 1000L)

        /**
         * Volatile, so writes made in onCreate and onDestroy are visible to callers of
         * notifyCallState on any thread.
         */
        @Volatile private var instance: CallMonitorService? = null

        /** The running service, or null if it is not running. */
        val runningService: CallMonitorService?
            get() = instance

        /** Hands the call state to the running service, or starts the service with it. */
        fun notifyCallState(context: Context, state: String, phoneNumber: String?) {
            // Read once into a local, so the null check and the call use the same instance.
            val running = instance
            if (running != null) {
                CallStateHandler.handleCallState(running, state, phoneNumber)
            } else {
                // With no running service, the state travels in the start intent, and
                // onStartCommand replays it after onCreate.
                val intent =
                    Intent(context, CallMonitorService::class.java)
                        .putExtra("call_state", state)
                        .putExtra("call_number", phoneNumber)
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Starting a service from the background on Android 8 and later requires
                        // startForegroundService. If the platform still refuses, the exception is
                        // logged and the state is lost.
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                } catch (refused: Exception) {
                    Log.w(TAG, "Could not deliver $state: ${refused.message}")
                }
            }
        }

        /** Starts the service, in the foreground where the platform requires it. */
        fun startMonitor(context: Context) {
            val intent = Intent(context, CallMonitorService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (refused: Exception) {
                Log.w(TAG, "Could not start the call monitor: ${refused.message}")
            }
        }

        fun stopMonitor(context: Context) {
            // Stopping runs onDestroy, which unregisters the listener, closes any card and shuts
            // down the executor.
            context.stopService(Intent(context, CallMonitorService::class.java))
        }
    }
}
