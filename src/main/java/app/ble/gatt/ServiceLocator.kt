/*
 * Gives a typed way to get Android system services and a one-line way to hand work to an
 * ActionTask. findService matches the requested class against a fixed list and builds that entry's
 * service name at call time. It asks the application context for the service and casts the result
 * back to the requested type. An unlisted type raises ReaderException instead of returning a
 * value. runInBackground only wraps its lambda in a task and starts it.
 */
package app.ble.gatt

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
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
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * Because T is reified, callers write context.findService<AudioManager>() and the class is still
 * known at runtime for the when below. Reified type parameters require the function to be inline,
 * so this whole body is copied into every call site.
 */
inline fun <reified T : Any> Context.findService(): T {
    // Services are always looked up on the application context
    val getService: (String) -> Any? = applicationContext::getSystemService
    // Branches match by KClass equality, so only the exact listed class hits a branch; a subclass
    // or supertype of a listed manager falls through to else. The closing as T is checked at
    // runtime, so an object that is not a T throws ClassCastException.
    return when (T::class) {
        // Each branch builds its service name when called. The helper gets an empty first argument
        // and a series of characters. Each character is the Int from a getter XORed with a fixed
        // constant, then narrowed by toChar, which keeps only the low 16 bits. No service name
        // appears as a literal in this file.
        PowerManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d584).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129d5.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60d).toChar()))
        // Same three-character helper as the PowerManager branch; only the getters and constants
        // differ, so editing one branch never changes the name another branch builds.
        WindowManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac62f).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129a7.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a4).toChar()))
        // This branch, like the NotificationManager, KeyguardManager, AudioManager,
        // TelephonyManager, DownloadManager and BatteryManager branches, calls the two-character
        // helper. Their argument count must stay at two to match it.
        LayoutInflater::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129bf.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501299b.toInt()).toChar()))
        // Hex literals above Int.MAX_VALUE, such as 0xf5012900, are Long in Kotlin, so toInt()
        // brings them back to Int before xor. Constants within Int range, such as 0xeaac644, need
        // no conversion.
        ActivityManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac644).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012900.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60a).toChar()))
        // Argument order fixes character order in the name, so swapping two of these lines changes
        // which service is requested.
        AlarmManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012988.toInt()).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9468.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012994.toInt()).toChar()))
        // Both characters here come from the same getter XORed with different constants. The
        // getter must return the same value on each call for this name to come out the same every
        // time.
        NotificationManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6ac).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60f).toChar()))
        KeyguardManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc944a.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60e).toChar()))
        LocationManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501297d.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129a5.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60f).toChar()))
        SearchManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc947c.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6ae).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012995.toInt()).toChar()))
        // Vibrator is not a Manager class, but it is handled like the rest: whatever object the
        // platform returns for the built name is cast to Vibrator.
        Vibrator::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129e1.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5f8).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac608).toChar()))
        ConnectivityManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6d2).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6aa).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a4).toChar()))
        // Looking this up through applicationContext, as every branch does, keeps the WifiManager
        // from being tied to a short-lived Activity context.
        WifiManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d55a).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129cf.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a4).toChar()))
        AudioManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5fc).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a2).toChar()))
        MediaRouter::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501295f.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d515).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a1).toChar()))
        // The TelephonyManager name comes from two characters drawn from the same getter.
        TelephonyManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129c2.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501299a.toInt()).toChar()))
        InputMethodManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94cc.toInt()).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9482.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a7).toChar()))
        UiModeManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94cf.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac61a).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012994.toInt()).toChar()))
        DownloadManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d53a).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9468.toInt()).toChar()))
        // BluetoothManager is looked up the same way as the others; no Bluetooth-specific checks
        // happen here, so a device without Bluetooth surfaces only in what getSystemService
        // returns.
        BluetoothManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d50f).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6c7).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012993.toInt()).toChar()))
        BatteryManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc948f.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012993.toInt()).toChar()))
        // The JobScheduler and SubscriptionManager branches each draw characters from two
        // different getters, so both getters feed the resulting name.
        JobScheduler::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d53d).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501291c.toInt()).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946c.toInt()).toChar()))
        SubscriptionManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d54a).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94d6.toInt()).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946c.toInt()).toChar()))
        // This is the last listed type. Any other class reaches else, where the thrown
        // ReaderException carries the requested class's simple name.
        NetworkStatsManager::class -> getService(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d519).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6b3).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012993.toInt()).toChar()))
        else -> throw ReaderException(T::class.simpleName!!)
    } as T
}

/**
 * Each call builds a new ActionTask around function and starts it at once with execute(). Nothing
 * is returned, so callers cannot cancel or await the work through this function. Which thread runs
 * function is decided by ActionTask.
 */
fun runInBackground(function: () -> Unit) {
    ActionTask(function).execute()
}
