/*
 * Renders a throwable's full printed stack trace, including any causes, into a string through an
 * in-memory writer.
 */
package app.ble.gatt

import java.io.PrintWriter
import java.io.StringWriter

object StackTraces {
    fun stackTraceToString(e: Throwable): String {
        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        e.printStackTrace(printWriter)
        return writer.toString()
    }
}
