/*
 * Exposes reader-connection controls for BLE scanning, HCE, NFC network openings, and listing and
 * opening readers, mostly by delegating to BleScanService, AndroidComponentUtil,
 * NfcTagNetworkReaderActivity, the scan configuration's root opening trigger and the injected
 * network controller. A background-permitted scan start runs through a lazily created Handler.
 * That Handler checks whether this process is in the foreground and repeats the check every 200 ms
 * before it starts the scan service. stopScanning clears the same Handler queue, so a pending
 * check cannot start scanning afterwards. Foreground state is read from ActivityManager's
 * running-process list, matched by pid, and whether scanning is running is read back from the
 * service rather than stored here.
 */
package app.ble.gatt

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Handler
import android.os.PowerManager
import android.os.Process
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * @param context Android [Context], this class will keep a reference to its application context
 * when constructed
 */
internal class ReaderControllerImpl(
    context: Context, override val scanConfiguration: ScanConfiguration,
    override val nfcParameters: NfcParameters,
    val networkController: NetworkReaderController
) : ReaderConnectionController, ConnectionControllerBridge {
    /**
     * Holds the application context rather than the caller's context, so this long-lived
     * controller never keeps an Activity or other short-lived context alive.
     */
    private val context: Context
    /**
     * The no-argument Handler constructor binds to the Looper of whichever thread first reads
     * handler, and throws if that thread has no Looper. Because of the lazy wrapper, that first
     * read happens in startScanning when background scanning is allowed, or in stopScanning.
     */
    private val handlerLazy: Lazy<Handler> = lazy { Handler() }
    /**
     * Every access goes through the same lazy instance, so the retry posts and the
     * removeCallbacksAndMessages calls all act on one queue.
     */
    private val handler: Handler
        get() = handlerLazy.value
    private val logger: Logger = LoggerFactory.getLogger(ReaderControllerImpl::class.java)!!

    init {
        // Stored once at construction, and every later service call and isAppForeground lookup
        // uses this value.
        this.context = context.applicationContext
    }

    /**
     * Either throws at once or starts a foreground check that may finish asynchronously, so
     * returning normally does not mean the scan service has started.
     */
    override fun startScanning() {
        // This flag from the scan configuration decides between attempting a start and rejecting
        // the call with ServiceNotInForegroundException.
        if (scanConfiguration.allowBackgroundScanning()) {
            // Passing null clears every pending runnable and message on this handler, so a retry
            // chain left from an earlier call is cancelled and two chains never run side by side.
            handler.removeCallbacksAndMessages(null)
            // With 3 retries the foreground check runs at 0, 200, 400 and 600 ms, four checks in
            // all. If the app is foreground at none of them, the method stops without starting the
            // scan and without reporting an error.
            startScanningWithRetry(3)
        } else {
            // The exception message is built by a helper from an empty prefix and three computed
            // characters.
            throw ServiceNotInForegroundException(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                    "",
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501293f.toInt()).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946f.toInt()).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946d.toInt()).toChar()
                )
            )
        }
    }

    /**
     * Unlike startScanning, this path does not check foreground state and does not use the
     * handler. It hands the notification straight to BleScanService.
     */
    override fun startForegroundScanning(notification: Notification?) {
        // A null notification is rejected with IllegalArgumentException rather than passed on to
        // the service.
        if (notification != null) {
            BleScanService.startForegroundScanning(context, notification)
        } else {
            // The message is assembled by the same kind of helper, here from an empty prefix and
            // two computed characters.
            throw IllegalArgumentException(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a6).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946e.toInt()).toChar()
                )
            )
        }
    }

    /**
     * Starts scanning once the app is in the foreground, checking again every 200 ms
     * up to [retries] more times.
     */
    private fun startScanningWithRetry(retries: Int) {
        // Checked on every attempt, so an app that reaches the foreground during the delay window
        // starts scanning on the next tick.
        if (isAppForeground) {
            BleScanService.startScanning(context)
        } else if (retries > 0) {
            // Each retry is posted to the shared handler, which is why stopScanning or a new
            // startScanning can cancel the chain with one call.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    // Counts down by one per attempt, and the branch above stops posting when this
                    // reaches zero. For example, 1 leads to one more check after 200 ms with 0,
                    // and then nothing further.
                    startScanningWithRetry(retries - 1)
                }
            }, 200)
        }
    }

    override fun stopScanning() {
        // Cancels any pending foreground retry first, so a delayed check cannot start scanning
        // after this stop. This call also creates the lazy handler if it does not exist yet.
        handler.removeCallbacksAndMessages(null)
        BleScanService.stopScanning(context)
    }

    override fun enableHce() {
        // Enabling and disabling HCE differ only in the boolean handed to toggleComponent for the
        // HceService class.
        AndroidComponentUtil.toggleComponent(context, HceService::class.java, true)
    }

    override fun disableHce() {
        AndroidComponentUtil.toggleComponent(context, HceService::class.java, false)
    }

    override fun enableNetworkOpeningsViaNfc() {
        // Called on the activity class rather than an instance, so no state of this controller is
        // involved. disableNetworkOpeningsViaNfc passes false to the same call.
        NfcTagNetworkReaderActivity.setEnabled(true)
    }

    override fun disableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(false)
    }

    /**
     * Delegates on each call, so the result reflects whatever the network controller's
     * configuration is at that moment.
     */
    override fun getNetworkParameters() = networkController.networkConfiguration()

    override fun getNetworkReaderController() = networkController

    /**
     * Derived by asking whether BleScanService is running, so it is also true after
     * startForegroundScanning and false until a delayed start has actually happened.
     */
    override val isScanning: Boolean
        get() = AndroidComponentUtil.isServiceRunning(
            context,
            BleScanService::class.java
        )

    /**
     * Fetches the reader list and takes its size. The count and a later listReaders call come from
     * separate calls to the trigger.
     */
    override fun countReaders(): Int = scanConfiguration.rootOpeningTrigger.listReaders().size

    override fun listReaders() = scanConfiguration.rootOpeningTrigger.listReaders()

    /**
     * Forwards the reader and the opening type unchanged to the scan configuration's root opening
     * trigger.
     */
    override fun openReader(reader: Reader, type: OpeningType) {
        scanConfiguration.rootOpeningTrigger.openReader(reader, type)
    }

    /**
     * Uri.parse does not validate its input, so a malformed string still reaches the network
     * controller as a Uri.
     */
    override fun openNetworkReader(uri: String) {
        networkController.openNetworkReader(Uri.parse(uri))
    }

    // True when this process runs with foreground importance.
    private val isAppForeground: Boolean
        get() {
            // Called on every read of isAppForeground, so each check queries the system service
            // again instead of caching it.
            val applicationContext = context.applicationContext
            // Wraps getSystemService by name, so each branch below only has to supply the service
            // name string.
            val systemService = { name: String -> applicationContext.getSystemService(name) }
            // The when subject is ActivityManager::class, and the result is cast to
            // ActivityManager. If the lookup returns anything else, the cast throws rather than
            // yielding false.
            return (when (ActivityManager::class) {
                PowerManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129cb.toInt()).toChar(),
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946f.toInt()).toChar()
                    )
                )
                WindowManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d577).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012992.toInt()).toChar()
                    )
                )
                LayoutInflater::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501293e.toInt()).toChar(),
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946a.toInt()).toChar()
                    )
                )
                // Looks up the system service under a name assembled by the helper from an empty
                // prefix and two computed characters.
                ActivityManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac68e).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012993.toInt()).toChar()
                    )
                )
                AlarmManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94ef.toInt()).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501296f.toInt()).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60b).toChar()
                    )
                )
                NotificationManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94a7.toInt()).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac644).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60d).toChar()
                    )
                )
                KeyguardManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9485.toInt()).toChar(),
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946c.toInt()).toChar()
                    )
                )
                LocationManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012951.toInt()).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129fb.toInt()).toChar(),
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a3).toChar()
                    )
                )
                SearchManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5be).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012990.toInt()).toChar()
                    )
                )
                Vibrator::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac627).toChar(),
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9452.toInt()).toChar(),
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9468.toInt()).toChar()
                    )
                )
                ConnectivityManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d55b).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac685).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60b).toChar()
                    )
                )
                WifiManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac658).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012994.toInt()).toChar()
                    )
                )
                AudioManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501294e.toInt()).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60f).toChar()
                    )
                )
                MediaRouter::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501296b.toInt()).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac673).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012996.toInt()).toChar()
                    )
                )
                TelephonyManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5f3).toChar(),
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5ab).toChar()
                    )
                )
                InputMethodManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6cd).toChar(),
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a3).toChar()
                    )
                )
                UiModeManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94bc.toInt()).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129b3.toInt()).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60b).toChar()
                    )
                )
                DownloadManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6dd).toChar(),
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d555).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60d).toChar()
                    )
                )
                BluetoothManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012938.toInt()).toChar(),
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9478.toInt()).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60d).toChar()
                    )
                )
                BatteryManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d559).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012993.toInt()).toChar()
                    )
                )
                JobScheduler::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac667).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60a).toChar()
                    )
                )
                SubscriptionManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d54f).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60d).toChar()
                    )
                )
                NetworkStatsManager::class -> systemService(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012962.toInt()).toChar(),
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a3).toChar()
                    )
                )
                else -> throw ReaderException(ActivityManager::class.simpleName!!)
            } as ActivityManager).let {
                // The system can return null for the process list, and this early return treats
                // that case as not foreground.
                val runningAppProcesses = it.runningAppProcesses ?: return false
                // Picks the entry whose pid matches this process. If there is no entry, the chain
                // yields null and the Elvis below turns it into false.
                runningAppProcesses.firstOrNull { process -> process.pid == Process.myPid() }
            }?.run { importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
                ?: false
        }

}
