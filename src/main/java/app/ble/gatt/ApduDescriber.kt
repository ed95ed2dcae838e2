/*
 * Turns raw APDU command and response bytes into one-line readable descriptions. The byte-level
 * entry points parse into ApduCommand or ApduResult and pass the result to describeCommand or
 * describeResult. Each of those wraps the real formatter in a try, so a parse or format failure
 * returns text holding the exception description and the hex instead of throwing. A command is
 * classified by comparing its header with template commands built by SeosApduFactory, in a fixed
 * order where the first match wins. It then gets a secure-messaging and chaining prefix plus
 * details decoded from its data as TLV, Seos objects or OIDs. The object keeps no mutable state:
 * its fields are constant template arguments and tag bytes.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.domain.SeosTag
import com.assaabloy.seos.access.internal.util.BitOperation
import com.assaabloy.seos.access.util.SeosConstants
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.slf4j.LoggerFactory
import java.io.IOException

object ApduDescriber {
    private val logger = LoggerFactory.getLogger(ApduDescriber::class.java)
    /**
     * Argument used only to build template commands for header matching; these templates are
     * compared, never sent.
     */
    private const val defaultAdfId: Byte = 0x01
    /**
     * Empty placeholders (with emptyOid and emptyBytes) let factory builders make a template whose
     * header is all that matters here.
     */
    private val emptyAidList = emptyArray<ByteArray>()
    private val emptyOid = Oid(byteArrayOf())
    /**
     * When this is the first data byte of a GET DATA command, the description skips this byte and
     * the one after it before hex-dumping the rest.
     */
    private val tagListTag = 0x5C.toByte()
    /**
     * When this is the first data byte of a GET DATA command, only this single byte is skipped
     * before the rest is hex-dumped.
     */
    private val extendedHeaderListTag = 0x4D.toByte()
    private val emptyBytes = ByteArray(0)

    /**
     * Entry point for raw command bytes; if ApduCommand.parse throws, the fallback keeps the
     * exception text and the full input hex, so malformed frames still show up verbatim.
     */
    @JvmStatic
    fun describeApduBytes(bytes: ByteArray): String = try {
        describeCommand(ApduCommand.parse(bytes))
    } catch (e: Exception) {
        HexUtils.toHex(bytes)
        // The fallback text is fixed text pieces, then the exception description, then the input
        // hex, then a closing piece.
        StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac6c1).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a6).toChar()) +
            ValueText.describe(e) +
            StringCipher.decodeThreeKey("", (SeedSourceEAAC.seed() xor 0xeaac621).toChar(), (SeedSourceF501.seed() xor 0xf501298e.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf5012991.toInt()).toChar()) +
            HexUtils.toHex(bytes) +
            StringCipher.decodeThreeKey("", (SeedSourceF501.seed() xor 0xf50129b0.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5db).toChar(), (SeedSourceF501.seed() xor 0xf5012994.toInt()).toChar())
    }

    /**
     * Catches any exception from describeSeosCommand. For example, a key value shorter than 8
     * bytes gives hex shorter than 16 characters, the substring(0, 16) calls below throw, and this
     * catch returns the command hex with the exception text.
     */
    @JvmStatic
    fun describeCommand(command: ApduCommand): String = try {
        describeSeosCommand(command)
    } catch (e: Exception) {
        command.toHexString()
        // Same shape as the byte-level fallback, but it uses the parsed command's own hex form.
        StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac65a).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946d.toInt()).toChar()) +
            ValueText.describe(e) +
            StringCipher.decodeTwoKey("", (SeedSource9CBC.seed() xor 0x9cbc947d.toInt()).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946b.toInt()).toChar()) +
            command.toHexString() +
            StringCipher.decodeThreeKey("", (SeedSource55F0.seed() xor 0x55f0d5fa).toChar(), (SeedSourceEAAC.seed() xor 0xeaac6be).toChar(), (SeedSourceF501.seed() xor 0xf5012996.toInt()).toChar())
    }

    /**
     * Entry point for raw response bytes; any exception while constructing ApduResult or
     * formatting it falls back to the exception text plus the raw hex.
     */
    @JvmStatic
    fun describeResponseBytes(bytes: ByteArray): String = try {
        describeResult(ApduResult(bytes))
    } catch (e: Exception) {
        HexUtils.toHex(bytes)
        // Fixed text pieces frame the exception description and the response hex.
        StringCipher.decodeThreeKey("", (SeedSource9CBC.seed() xor 0x9cbc94b8.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf5012990.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a5).toChar()) +
            ValueText.describe(e) +
            StringCipher.decodeThreeKey("", (SeedSource55F0.seed() xor 0x55f0d5ce).toChar(), (SeedSource9CBC.seed() xor 0x9cbc945c.toInt()).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946c.toInt()).toChar()) +
            HexUtils.toHex(bytes) +
            StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac603).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a4).toChar())
    }

    /**
     * Guards formatResult, whose marker search over the status text can throw; on failure only the
     * exception description is returned, with no hex.
     */
    @JvmStatic
    fun describeResult(result: ApduResult): String = try {
        formatResult(result)
    } catch (e: Exception) {
        StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d55e).toChar(), (SeedSource55F0.seed() xor 0x55f0d5ab).toChar()) +
            ValueText.describe(e) +
            StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf5012936.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf5012995.toInt()).toChar())
    }

    /**
     * Produces the trimmed status name, the status word in hex, and then the data length when the
     * response carries data.
     */
    private fun formatResult(result: ApduResult): String {
        // Empty when the response has no data, so a bare status response ends right after the
        // status part.
        val dataLength = if (result.hasData()) {
            String.format(
                StringCipher.decodeThreeKey("", (SeedSource9CBC.seed() xor 0x9cbc942e.toInt()).toChar(), (SeedSourceEAAC.seed() xor 0xeaac610).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a5).toChar()),
                result.data().size
            )
        } else ""
        // The status text is cut out of StatusWord's toString between two fixed markers. If either
        // marker is absent, indexOf gives -1 and substring throws; describeResult catches that.
        val statusPart = result.status().toString().let { status ->
            val start = status.indexOf(StringCipher.decodeThreeKey("", (SeedSourceEAAC.seed() xor 0xeaac6f4).toChar(), (SeedSource9CBC.seed() xor 0x9cbc9411.toInt()).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60c).toChar()))
            val end = status.indexOf(StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf501298f.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf501299b.toInt()).toChar()))
            // substring keeps the start marker and stops just before the end marker; the replace
            // calls then strip two fixed fragments and swap a third for other text.
            status.substring(start, end)
                .replace(StringCipher.decodeTwoKey("", (SeedSource9CBC.seed() xor 0x9cbc94d6.toInt()).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946a.toInt()).toChar()), "")
                .replace(StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf50129a5.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5ab).toChar()), "")
                .replace(
                    StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf50129ff.toInt()).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946e.toInt()).toChar()),
                    StringCipher.decodeThreeKey("", (SeedSourceEAAC.seed() xor 0xeaac6c0).toChar(), (SeedSourceF501.seed() xor 0xf5012919.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a1).toChar())
                )
        }
        // Order is status name, separator, status word hex, closing text; dataLength is appended
        // after the builder finishes.
        return buildString {
            append(statusPart)
            append(StringCipher.decodeTwoKey("", (SeedSource9CBC.seed() xor 0x9cbc9460.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a6).toChar()))
            append(result.status().toHexString())
            append(StringCipher.decodeThreeKey("", (SeedSourceF501.seed() xor 0xf50129d2.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf50129f7.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a0).toChar()))
        } + dataLength
    }

    /**
     * Classifies one command and renders its description. Each branch starts from the same prefix,
     * and the else branch dumps the full command hex.
     */
    private fun describeSeosCommand(command: ApduCommand): String {
        // Four prefix cases: secure messaging with chaining, secure messaging alone, chaining
        // alone, or neither, which gives an empty prefix.
        val prefix = if (command.usesSecureMessaging()) {
            if (command.isChained()) StringCipher.decodeThreeKey("", (SeedSourceEAAC.seed() xor 0xeaac6ce).toChar(), (SeedSource9CBC.seed() xor 0x9cbc94cb.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a3).toChar())
            else StringCipher.decodeThreeKey("", (SeedSource55F0.seed() xor 0x55f0d57e).toChar(), (SeedSource55F0.seed() xor 0x55f0d579).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a7).toChar())
        } else if (command.isChained()) {
            StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf50129e4.toInt()).toChar(), (SeedSourceEAAC.seed() xor 0xeaac603).toChar())
        } else ""

        // Branch order matters because headerMatchesPrefix accepts a match on the first three
        // header bytes. An earlier template sharing those bytes with a later one claims the
        // command, so add or reorder branches with care.
        return when {
            // For the applet select, the data is shown as raw hex.
            SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).headerMatchesPrefix(command) ->
                prefix + StringCipher.decodeTwoKey("", (SeedSource9CBC.seed() xor 0x9cbc9429.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf5012996.toInt()).toChar()) + HexUtils.toHex(command.data)
            // For the ADF select, the data is decoded as a list of OIDs by describeObjects.
            SeosApduFactory.selectAdfCommand(defaultAdfId, emptyAidList).headerMatchesPrefix(command) ->
                prefix + StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf5012905.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5ab).toChar()) + describeObjects(command.data)
            // The flag text is taken from two bits of the fourth header byte (P2).
            SeosApduFactory.listAdfCommand(false, false).headerMatchesPrefix(command) -> {
                val flagDesc = when {
                    // The both-bits case is tested first; otherwise a single-bit branch would
                    // claim it and one flag would be lost.
                    BitOperation.isBitSet(command.header[3], 0) && BitOperation.isBitSet(command.header[3], 1) ->
                        StringCipher.decodeTwoKey("", (SeedSource9CBC.seed() xor 0x9cbc945c.toInt()).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60d).toChar())
                    BitOperation.isBitSet(command.header[3], 0) ->
                        StringCipher.decodeTwoKey("", (SeedSource9CBC.seed() xor 0x9cbc94f3.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a0).toChar())
                    BitOperation.isBitSet(command.header[3], 1) ->
                        StringCipher.decodeThreeKey("", (SeedSource55F0.seed() xor 0x55f0d545).toChar(), (SeedSource55F0.seed() xor 0x55f0d593).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60d).toChar())
                    else -> ""
                }
                prefix + StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac611).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a0).toChar()) + flagDesc
            }
            // The format template receives the prefix and the P2 byte.
            SeosApduFactory.selectGlobalAdfWithResponseCommand(defaultAdfId).headerMatchesPrefix(command) ->
                String.format(
                    StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac6f4).toChar(), (SeedSourceEAAC.seed() xor 0xeaac603).toChar()),
                    prefix, command.header[3]
                )
            SeosApduFactory.selectGlobalAdfCommand().headerMatchesPrefix(command) ->
                prefix + StringCipher.decodeThreeKey("", (SeedSource55F0.seed() xor 0x55f0d5ef).toChar(), (SeedSource55F0.seed() xor 0x55f0d5e9).toChar(), (SeedSourceF501.seed() xor 0xf5012993.toInt()).toChar())
            // Tag text is empty when there is no data, when TLV parsing fails, or when neither tag
            // is present; PRIMARY_TAG wins if both appear.
            SeosApduFactory.getChallengeCommand(defaultAdfId, ByteArray(0)).headerMatchesPrefix(command) -> {
                val tlvPart = parseTlvData(command)?.let {
                    when {
                        it.hasTag(SeosTlv.PRIMARY_TAG) -> StringCipher.decodeThreeKey("", (SeedSourceF501.seed() xor 0xf50129f0.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5cc).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a2).toChar())
                        it.hasTag(SeosTlv.CHALLENGE_ALT_TAG) -> StringCipher.decodeThreeKey("", (SeedSource55F0.seed() xor 0x55f0d5bb).toChar(), (SeedSource9CBC.seed() xor 0x9cbc9466.toInt()).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60d).toChar())
                        else -> ""
                    }
                } ?: ""
                // The format arguments are, in order, prefix, tag text, P2 and the full data hex.
                String.format(
                    StringCipher.decodeThreeKey("", (SeedSource9CBC.seed() xor 0x9cbc9405.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d52b).toChar(), (SeedSourceF501.seed() xor 0xf5012997.toInt()).toChar()),
                    prefix, tlvPart, command.header[3], HexUtils.toHex(command.data)
                )
            }
            SeosApduFactory.getDataCommand(emptyBytes).headerMatchesPrefix(command) -> {
                // Reading data[0] is only reached after hasData has confirmed at least one byte.
                val objectDesc = if (hasData(command)) {
                    val data = command.data
                    when {
                        // Example: data 5C 02 AB CD drops the first two bytes, so only the hex of
                        // AB CD follows the label.
                        data[0] == tagListTag -> StringBuilder(StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d538).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946f.toInt()).toChar())).append(HexUtils.toHex(data.copyOfRange(2, data.size))).toString()
                        // Example: data 4D AB CD drops only the first byte, so the hex of AB CD
                        // follows the label.
                        data[0] == extendedHeaderListTag -> StringBuilder(StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d575).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a7).toChar())).append(HexUtils.toHex(data.copyOfRange(1, data.size))).toString()
                        else -> ""
                    }
                } else ""
                prefix + StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d51f).toChar(), (SeedSourceEAAC.seed() xor 0xeaac602).toChar()) + objectDesc
            }
            // The object label is only added when describeObject returns something, so an empty or
            // unreadable body gives just the prefix and command name.
            SeosApduFactory.putDataCommand().headerMatchesPrefix(command) -> {
                val objectPart = describeObject(command).takeIf { it.isNotEmpty() }?.let {
                    StringCipher.decodeThreeKey("", (SeedSourceF501.seed() xor 0xf5012971.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf5012927.toInt()).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60f).toChar()) + it
                } ?: ""
                prefix + StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf5012947.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf5012991.toInt()).toChar()) + objectPart
            }
            SeosApduFactory.amrCommand().headerMatchesPrefix(command) ->
                prefix + StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d5d4).toChar(), (SeedSourceEAAC.seed() xor 0xeaac602).toChar()) + HexUtils.toHex(command.data)
            SeosApduFactory.removeApplicationCommand(emptyOid).headerMatchesPrefix(command) ->
                prefix + StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac626).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946c.toInt()).toChar()) + describeObjects(command.data)
            // The Le value is formatted only when the command carries one; a null le leaves the
            // suffix empty.
            SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING).headerMatchesPrefix(command) -> {
                val leInfo = command.le?.let {
                    String.format(
                        StringCipher.decodeThreeKey("", (SeedSource55F0.seed() xor 0x55f0d507).toChar(), (SeedSourceF501.seed() xor 0xf5012931.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a1).toChar()),
                        it
                    )
                } ?: ""
                prefix + StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac6e0).toChar(), (SeedSourceF501.seed() xor 0xf501299a.toInt()).toChar()) + leInfo
            }
            // This branch and the four after it use headerEquals, so every header byte including
            // P2 must match the template, unlike the three-byte prefix test used above.
            SeosApduFactory.activateAdfCommand(emptyOid.seosData(), false).headerEquals(command) ->
                prefix + StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac6b7).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946a.toInt()).toChar()) + describeObjects(command.data)
            SeosApduFactory.activateGlobal().headerEquals(command) ->
                prefix + StringCipher.decodeThreeKey("", (SeedSourceEAAC.seed() xor 0xeaac644).toChar(), (SeedSource55F0.seed() xor 0x55f0d5d1).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60f).toChar())
            SeosApduFactory.activateGlobalOneTime().headerEquals(command) ->
                prefix + StringCipher.decodeThreeKey("", (SeedSource9CBC.seed() xor 0x9cbc946b.toInt()).toChar(), (SeedSource9CBC.seed() xor 0x9cbc9447.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf5012997.toInt()).toChar())
            SeosApduFactory.deactivateAdfCommand(emptyOid.seosData(), false).headerEquals(command) ->
                prefix + StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac6ee).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60a).toChar()) + describeObjects(command.data)
            SeosApduFactory.deactivateGlobalCommand().headerEquals(command) ->
                prefix + StringCipher.decodeThreeKey("", (SeedSource9CBC.seed() xor 0x9cbc94f8.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5e3).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a4).toChar())
            // Key text appears only when both tag 0xA0 and PRIMARY_TAG are present; if either is
            // missing, or the data is absent or not TLV, it is empty.
            SeosApduFactory.akeCommand(defaultAdfId).headerMatchesPrefix(command) -> {
                val keysPart = parseTlvData(command)?.let { tlv ->
                    if (tlv.hasTag(SeosTag(0xA0)) && tlv.hasTag(SeosTlv.PRIMARY_TAG)) {
                        val oce = tlv.valueFor(SeosTag(0xA0))
                        val ice = tlv.valueFor(SeosTlv.PRIMARY_TAG)
                        buildString {
                            append(StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf50129ac.toInt()).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946c.toInt()).toChar()))
                            // Only the first 16 hex characters (the first 8 bytes) of each value
                            // are shown; a shorter value makes substring throw, and
                            // describeCommand catches it.
                            append(HexUtils.toHex(oce).substring(0, 16))
                            append(StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d5df).toChar(), (SeedSourceF501.seed() xor 0xf5012990.toInt()).toChar()))
                            append(StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d5fd).toChar(), (SeedSource9CBC.seed() xor 0x9cbc9469.toInt()).toChar()))
                            append(HexUtils.toHex(ice).substring(0, 16))
                            append(StringCipher.decodeTwoKey("", (SeedSourceEAAC.seed() xor 0xeaac667).toChar(), (SeedSourceF501.seed() xor 0xf5012992.toInt()).toChar()))
                        }
                    } else ""
                } ?: ""
                // The format arguments are prefix, key text and P2.
                String.format(
                    StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d524).toChar(), (SeedSourceF501.seed() xor 0xf5012993.toInt()).toChar()),
                    prefix, keysPart, command.header[3]
                )
            }
            // PRIMARY_TAG is checked before ECC_ALT_TAG, so a body with both tags shows only the
            // primary value's first 8 bytes.
            SeosApduFactory.generalAuthenticateEcc(defaultAdfId).headerMatchesPrefix(command) -> {
                val keysPart = parseTlvData(command)?.let { tlv ->
                    when {
                        tlv.hasTag(SeosTlv.PRIMARY_TAG) -> buildString {
                            append(StringCipher.decodeThreeKey("", (SeedSourceEAAC.seed() xor 0xeaac614).toChar(), (SeedSource55F0.seed() xor 0x55f0d55c).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60b).toChar()))
                            append(HexUtils.toHex(tlv.valueFor(SeosTlv.PRIMARY_TAG)).substring(0, 16))
                            append(StringCipher.decodeThreeKey("", (SeedSource55F0.seed() xor 0x55f0d50c).toChar(), (SeedSource55F0.seed() xor 0x55f0d59d).toChar(), (SeedSourceEAAC.seed() xor 0xeaac608).toChar()))
                        }
                        tlv.hasTag(SeosTlv.ECC_ALT_TAG) -> buildString {
                            append(StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d5e4).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a6).toChar()))
                            append(HexUtils.toHex(tlv.valueFor(SeosTlv.ECC_ALT_TAG)).substring(0, 16))
                            append(StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf5012990.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf5012994.toInt()).toChar()))
                        }
                        else -> ""
                    }
                } ?: ""
                String.format(
                    StringCipher.decodeThreeKey("", (SeedSourceEAAC.seed() xor 0xeaac6ae).toChar(), (SeedSource55F0.seed() xor 0x55f0d531).toChar(), (SeedSourceF501.seed() xor 0xf5012990.toInt()).toChar()),
                    prefix, keysPart, command.header[3]
                )
            }
            // Terminal-mode variant; its fixed-text comparison below only runs when the data
            // parsed as TLV, since it sits inside the let.
            SeosApduFactory.generalAuthenticateEccTerminalMode(defaultAdfId).headerMatchesPrefix(command) -> {
                val keysPart = parseTlvData(command)?.let { tlv ->
                    val dataHex = HexUtils.toHex(command.data)
                    when {
                        // The whole data hex is compared with one fixed string before any tag
                        // check, so an exact match gets its own label even if tags are also
                        // present.
                        StringCipher.decodeTwoKey("", (SeedSource9CBC.seed() xor 0x9cbc9405.toInt()).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60b).toChar()) == dataHex ->
                            StringCipher.decodeThreeKey("", (SeedSource9CBC.seed() xor 0x9cbc94ea.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d58f).toChar(), (SeedSource9CBC.seed() xor 0x9cbc9468.toInt()).toChar())
                        tlv.hasTag(SeosTlv.PRIMARY_TAG) -> buildString {
                            append(StringCipher.decodeThreeKey("", (SeedSource55F0.seed() xor 0x55f0d5b4).toChar(), (SeedSourceF501.seed() xor 0xf50129d0.toInt()).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60f).toChar()))
                            append(HexUtils.toHex(tlv.valueFor(SeosTlv.PRIMARY_TAG)).substring(0, 16))
                            append(StringCipher.decodeThreeKey("", (SeedSourceF501.seed() xor 0xf50129f7.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d58d).toChar(), (SeedSourceEAAC.seed() xor 0xeaac609).toChar()))
                        }
                        tlv.hasTag(SeosTlv.ECC_ALT_TAG) -> buildString {
                            append(StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf501293e.toInt()).toChar(), (SeedSource9CBC.seed() xor 0x9cbc9464.toInt()).toChar()))
                            append(HexUtils.toHex(tlv.valueFor(SeosTlv.ECC_ALT_TAG)).substring(0, 16))
                            append(StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf50129e2.toInt()).toChar(), (SeedSource9CBC.seed() xor 0x9cbc9469.toInt()).toChar()))
                        }
                        else -> ""
                    }
                } ?: ""
                // The format arguments are prefix, key text and P2, as in the other authenticate
                // branches.
                String.format(
                    StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d53c).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a2).toChar()),
                    prefix, keysPart, command.header[3]
                )
            }
            // Admin select reuses describeObjects, so only the OIDs in its data are listed.
            SeosApduFactory.adminSelectAdfCommand(emptyAidList).headerMatchesPrefix(command) ->
                prefix + StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf5012903.toInt()).toChar(), (SeedSourceF501.seed() xor 0xf5012990.toInt()).toChar()) + describeObjects(command.data)
            SeosApduFactory.clearFileSystemCommand().headerMatchesPrefix(command) ->
                prefix + StringCipher.decodeThreeKey("", (SeedSourceEAAC.seed() xor 0xeaac653).toChar(), (SeedSource9CBC.seed() xor 0x9cbc946a.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a0).toChar())
            // Initialization shows its data as raw hex without interpreting it.
            SeosApduFactory.initializeFileSystemCommand(ByteArray(0)).headerMatchesPrefix(command) ->
                prefix + StringCipher.decodeThreeKey("", (SeedSourceF501.seed() xor 0xf50129fd.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d57f).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60a).toChar()) + HexUtils.toHex(command.data)
            else -> prefix + StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf50129e3.toInt()).toChar(), (SeedSource9CBC.seed() xor 0x9cbc9464.toInt()).toChar()) + command.toHexString()
        }
    }

    /**
     * Returns null when the command has no data or when SeosTlv.parse throws anything, so callers
     * can treat both as "no tags".
     */
    private fun parseTlvData(command: ApduCommand): SeosTlv? = if (hasData(command)) {
        try {
            SeosTlv.parse(command.data)
        } catch (e: Exception) {
            null
        }
    } else null

    /**
     * Formats the first Seos object's tag and data hex, or returns an empty string when there is
     * no data or the read fails.
     */
    private fun describeObject(command: ApduCommand): String {
        val obj = parseSeosObject(command)
        return if (obj != null) String.format(
            StringCipher.decodeTwoKey("", (SeedSource9CBC.seed() xor 0x9cbc94df.toInt()).toChar(), (SeedSourceEAAC.seed() xor 0xeaac60c).toChar()),
            obj.seosTag().tag(), HexUtils.toHex(obj.seosData())
        )
        else ""
    }

    /**
     * Only IOException is turned into null; any other exception thrown by the reader propagates to
     * describeCommand's catch.
     */
    private fun parseSeosObject(command: ApduCommand): SeosObject? {
        if (!hasData(command)) return null
        return try {
            SeosInputStream(command.data).readObject()
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Checks for null as well as empty, since command.data is a Java-side value that may be null.
     */
    private fun hasData(command: ApduCommand) = command.data != null && command.data.isNotEmpty()

    /**
     * Builds a data-less copy of the template with the inspected command's own secure-messaging
     * and chaining flags, so both headers come from the same settings. A command that differs only
     * in the fourth byte still matches through the three-byte comparison.
     */
    private fun ApduCommand.headerMatchesPrefix(other: ApduCommand): Boolean {
        val commandNoData = this.copyWithoutData(other.usesSecureMessaging(), other.isChained())
        return other.header.contentEquals(commandNoData.header) ||
            other.header.copyOf(3).contentEquals(commandNoData.header.copyOf(3))
    }

    /**
     * Strict variant: the whole header must equal the template's, so commands differing in P1 or
     * P2 are told apart.
     */
    private fun ApduCommand.headerEquals(other: ApduCommand): Boolean = other.header.contentEquals(this.copyWithoutData(other.usesSecureMessaging(), other.isChained()).header)

    /**
     * Re-encodes the Oid as TLV and lets Bouncy Castle parse it, which yields the dotted-decimal
     * identifier string.
     */
    private fun oidToString(oid: Oid): String = ASN1ObjectIdentifier.getInstance(oid.tlvEncode()).id

    /**
     * Reads objects until readObject returns null, which ends generateSequence, and joins the
     * dotted OIDs with a fixed separator. The sequence is lazy, so reads happen inside
     * joinToString and an IOException there is still caught below.
     */
    private fun describeObjects(data: ByteArray): String {
        return try {
            SeosInputStream(data).let { input ->
                generateSequence { input.readObject() }
                    .mapNotNull { obj ->
                        if (obj is Oid) {
                            oidToString(obj)
                        } else {
                            // Objects other than OIDs are left out; this text is built but not emitted
                            val skipped = StringCipher.decodeTwoKey("", (SeedSourceF501.seed() xor 0xf50129f5.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a2).toChar()) +
                                ValueText.describe(obj)
                            null
                        }
                    }.joinToString(StringCipher.decodeTwoKey("", (SeedSource9CBC.seed() xor 0x9cbc94f8.toInt()).toChar(), (SeedSource55F0.seed() xor 0x55f0d5a4).toChar()))
            }
        } catch (e: IOException) {
            // On a read error the whole result becomes this fixed text, discarding any OIDs
            // already decoded.
            StringCipher.decodeTwoKey("", (SeedSource55F0.seed() xor 0x55f0d5e4).toChar(), (SeedSourceEAAC.seed() xor 0xeaac602).toChar())
        }
    }
}
