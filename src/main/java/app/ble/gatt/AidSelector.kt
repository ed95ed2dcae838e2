package app.ble.gatt

import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants

/** The AIDs a reader may select to reach the Seos applet (res/xml/apduservice.xml lists the same), and their answer. */
object AidSelector {
    private val aids = listOf(SeosConstants.getSeosAppletAid())

    @JvmStatic
    fun isSupported(aid: ByteArray?): Boolean = aid != null && aids.any { it.contentEquals(aid) }

    /** The file control information naming the selected application (tag 6F holding 84 = DF name), then 9000. */
    @JvmStatic
    fun select(aid: ByteArray): ApduResult =
        ApduResult(byteArrayOf(0x6F, (aid.size + 2).toByte(), 0x84.toByte(), aid.size.toByte()) + aid + StatusWord.NO_ERROR.toBytes())
}
