/*
 * Keeps the set of allowed event keys that decides which error events pass through, seeded from
 * shared preferences and refreshed from a server. On construction the stored set becomes the
 * active filter, or every ErrorKeys.Key key when nothing is stored, and a GET to a URL built from
 * the server address plus device and app details starts on the executor. A successful response
 * replaces the filter and writes its events back to preferences, so later instances start from the
 * last downloaded set. transform passes an event only while its key is in the active set.
 */
package app.ble.gatt

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.google.gson.Gson
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.HashSet
import java.util.concurrent.Executor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The internal constructor lets preferences, transport, URL and executor be supplied directly; a
 * null url turns off the download.
 */
class EventFilterStore internal constructor(
    context: Context,
    appName: String,
    private val prefs: SharedPreferences,
    private val transport: HttpTransport,
    private val url: String? = build(AppInfo.serverUrl(context), appName),
    private val executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR
) : EventFilter {
    /**
     * Reassigned from the download callback after init returns, so transform may first see the
     * stored or default set and later the downloaded one.
     */
    private var filter : ValidEventFilter

    init {
        // Because the default is allEventKeys(), a first run with nothing stored allows every
        // known key, and nothing is dropped until a filter has been downloaded.
        val eventsSet = prefs.getStringSet(
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                "",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129c6.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac633).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a6).toChar()
            ),
            allEventKeys()
        )
        filter = ValidEventFilter(eventsSet!!)
        // Runs only after filter is assigned, so the callback can only ever overwrite an
        // initialised value.
        fetchFilter()
    }

    /**
     * Public entry point: default preferences and a PinnedHttpClient, with the URL and executor
     * taken from the primary constructor's defaults.
     */
    constructor(context: Context, appName: String) : this(
        context,
        appName,
        DeviceSettings.getDefaultPrefs(context),
        PinnedHttpClient()
    )

    private fun allEventKeys() : Set<String> {
        // Holds the key string of each ErrorKeys.Key constant; the set form drops any repeated key
        // strings.
        val result : MutableSet<String> = HashSet()
        for (key in ErrorKeys.Key.values()) {
            result.add(key.key)
        }
        return result
    }

    // Downloads the current filter and stores its events when the request succeeds.
    private fun fetchFilter() {
        // When build returned null, no request is made and the stored filter stays in force.
        url?.let {
            runTask(
                newTask(
                    transport.deferExecute(it, HttpTransport.HttpMethod.GET),
                    { logger },
                    {
                        // On an unsuccessful response, both the in-memory filter and the
                        // preferences are left unchanged.
                        if (it.isSuccessful) {
                            filter = Gson().fromJson(it.body(), ValidEventFilter::class.java)
                            // apply() persists the set without blocking the callback thread.
                            prefs.edit().putStringSet(
                                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                                    "",
                                    (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d553).toChar(),
                                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129fd.toInt()).toChar(),
                                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9468.toInt()).toChar()
                                ),
                                filter.events
                            ).apply()
                        }
                    }
                )
            )
        }
    }

    private fun runTask(task:  AsyncTask<Void, Void, *>) {
        // Using the thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        task.executeOnExecutor(executor)
    }

    override fun transform(event: ErrorKeys): ErrorKeys? {
        val eventKey = event.event().key
        // A null result means the caller drops the event; for example, an event whose key is
        // missing from the downloaded events is removed.
        return if (filter.events.contains(eventKey)) event else null
    }

    companion object {
        private val FILTER_PREFS_KEY =
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                "",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d551).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac657).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946a.toInt()).toChar()
            )

        private val EVENTS_PREFS_KEY =
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                "",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac67c).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d502).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946a.toInt()).toChar()
            )

        /**
         * Handed to newTask as a lambda.
         */
        private val logger: Logger = LoggerFactory.getLogger(EventFilterStore::class.java)

        // Appends device and app details to the path of the given URL; null if it cannot be parsed.
        private fun build(url: String, appName: String) : String? {
            val userAgentSuffix = userAgentSuffix(appName)
            try {
                val serverUrl = URL(url)
                return URI(
                    serverUrl.protocol,
                    null,
                    serverUrl.host,
                    serverUrl.port,
                    serverUrl.path + userAgentSuffix,
                    null,
                    null
                ).toURL().toExternalForm()
            } catch (cause: MalformedURLException) {
                return null
            } catch (cause: URISyntaxException) {
                return null
            }
        }

        private fun userAgentSuffix(appName: String): String {
            // Layout: a fixed segment, then manufacturer/model/release, then a second fixed
            // segment, the app name and a trailing slash. With manufacturer M, model X, release 13
            // and app "demo", the middle reads "M/X/13" and the suffix ends "demo/".
            return StringBuilder()
                .append(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d531).toChar(),
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d55c).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60b).toChar()
                    )
                )
                .append(Build.MANUFACTURER)
                .append('/').append(Build.MODEL)
                .append('/').append(Build.VERSION.RELEASE)
                .append(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d58e).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6f5).toChar(),
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012997.toInt()).toChar()
                    )
                )
                .append(appName).append('/')
                .toString()
        }
    }
}
