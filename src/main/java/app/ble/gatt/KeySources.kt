/*
 * Gives many caller-facing names a getter that returns one of four values from CharKeySource:
 * K0EAA, K55F0, K9CBC or KF501. Every object here is stateless and every getter is @JvmStatic, so
 * Java code calls them as static methods and Kotlin code through the object. Which family a getter
 * returns is fixed by its body alone. Names that look alike can map to different families, and one
 * object can mix families. Changing a body changes the value that every caller of that name
 * combines with its own constants.
 */
package app.ble.gatt

import app.ble.gatt.CharKeySource.K0EAA
import app.ble.gatt.CharKeySource.K55F0
import app.ble.gatt.CharKeySource.K9CBC
import app.ble.gatt.CharKeySource.KF501

// Key sources under the names their callers use; each returns its family's value (see CharKeySource).

object AppMenu { @JvmStatic fun keyPart() = K0EAA }
/**
 * Mostly K0EAA, but charCode and charTwo return KF501 and codeA returns K55F0; code1, a K0EAA
 * getter, is the one KeystoreCipherStorage calls.
 */
object CharCodeA { @JvmStatic fun charCode() = KF501; @JvmStatic fun charCodeA() = K0EAA; @JvmStatic fun charKey() = K0EAA; @JvmStatic fun charSeed() = K0EAA; @JvmStatic fun charTwo() = KF501; @JvmStatic fun code() = K0EAA; @JvmStatic fun code1() = K0EAA; @JvmStatic fun code2() = K0EAA; @JvmStatic fun codeA() = K55F0; @JvmStatic fun codeA1() = K0EAA; @JvmStatic fun codeMask() = K0EAA; @JvmStatic fun codeTwo() = K0EAA; @JvmStatic fun first() = K0EAA; @JvmStatic fun key() = K0EAA; @JvmStatic fun keyA() = K0EAA; @JvmStatic fun maskA() = K0EAA; @JvmStatic fun nextMaskD() = K0EAA; @JvmStatic fun part2() = K0EAA; @JvmStatic fun partD() = K0EAA; @JvmStatic fun seed() = K0EAA; @JvmStatic fun value() = K0EAA }
/**
 * The two getters differ: key gives K55F0 and seed gives KF501.
 */
object CharCodeB { @JvmStatic fun key() = K55F0; @JvmStatic fun seed() = KF501 }
/**
 * codeMask and key give K9CBC, while seed gives K55F0.
 */
object CharCodeC { @JvmStatic fun codeMask() = K9CBC; @JvmStatic fun key() = K9CBC; @JvmStatic fun seed() = K55F0 }
/**
 * Mostly K55F0, but charKey and seed return K9CBC; code2 is the K55F0 getter KeystoreCipherStorage
 * calls.
 */
object CharCodeD { @JvmStatic fun charCodeD() = K55F0; @JvmStatic fun charKey() = K9CBC; @JvmStatic fun charMask() = K55F0; @JvmStatic fun charThree() = K55F0; @JvmStatic fun code() = K55F0; @JvmStatic fun code2() = K55F0; @JvmStatic fun code3() = K55F0; @JvmStatic fun codeD1() = K55F0; @JvmStatic fun codeOne() = K55F0; @JvmStatic fun codeSeed() = K55F0; @JvmStatic fun key() = K55F0; @JvmStatic fun keyD() = K55F0; @JvmStatic fun maskD() = K55F0; @JvmStatic fun nextMaskC() = K55F0; @JvmStatic fun part1() = K55F0; @JvmStatic fun partA() = K55F0; @JvmStatic fun seed() = K9CBC; @JvmStatic fun value() = K55F0; @JvmStatic fun xorKeyTwo() = K55F0 }
/**
 * Every getter in this object returns K9CBC.
 */
object CharCodeOne { @JvmStatic fun code() = K9CBC; @JvmStatic fun codeA() = K9CBC; @JvmStatic fun codeOne() = K9CBC; @JvmStatic fun key() = K9CBC; @JvmStatic fun mask() = K9CBC; @JvmStatic fun part3() = K9CBC; @JvmStatic fun seed() = K9CBC }
object CharCodeSource { @JvmStatic fun code() = K0EAA }
object CharKey55f0 { @JvmStatic fun seed() = K55F0 }
object CharKey9cbc { @JvmStatic fun seed() = K9CBC }
/**
 * Returns K0EAA; the suffix of the object name is not the same as the family constant's name.
 */
object CharKeyEaac { @JvmStatic fun seed() = K0EAA }
object CharKeyF501 { @JvmStatic fun seed() = KF501 }
object CharMaskBase { @JvmStatic fun value() = KF501 }
object CharMaskSalt { @JvmStatic fun value() = K55F0 }
object CharMaskSeed { @JvmStatic fun value() = K9CBC }
object CharMaskShift { @JvmStatic fun value() = K0EAA }
/**
 * Three getters and three families: mask gives KF501, nextCharMask gives K9CBC and value gives
 * K0EAA.
 */
object CharMaskSource { @JvmStatic fun mask() = KF501; @JvmStatic fun nextCharMask() = K9CBC; @JvmStatic fun value() = K0EAA }
object CharOffsetSource { @JvmStatic fun offset() = K55F0 }
object CharSaltSource { @JvmStatic fun nextCharSalt() = K0EAA; @JvmStatic fun value() = K55F0 }
/**
 * nextCharSeed returns KF501 while seed and value return K9CBC; nothing advances between calls, so
 * each call gives the same value.
 */
object CharSeedSource { @JvmStatic fun nextCharSeed() = KF501; @JvmStatic fun seed() = K9CBC; @JvmStatic fun value() = K9CBC }
/**
 * All five getters return K55F0.
 */
object CharSourceD { @JvmStatic fun code() = K55F0; @JvmStatic fun codeB() = K55F0; @JvmStatic fun mask() = K55F0; @JvmStatic fun seed() = K55F0; @JvmStatic fun value() = K55F0 }
object CipherKeys { @JvmStatic fun keyPart() = K55F0 }
object CipherMask { @JvmStatic fun mask() = K0EAA }
object CipherSalt { @JvmStatic fun salt() = KF501 }
object CipherSeed { @JvmStatic fun seed() = K9CBC }
object CipherSeedA { @JvmStatic fun seed() = K55F0 }
object CipherSeedB { @JvmStatic fun seed() = KF501 }
object CipherShift { @JvmStatic fun shift() = K55F0 }
/**
 * All K9CBC except charKey, which returns K55F0; code3 is the getter KeystoreCipherStorage uses.
 */
object ConstantsC { @JvmStatic fun charFour() = K9CBC; @JvmStatic fun charKey() = K55F0; @JvmStatic fun code() = K9CBC; @JvmStatic fun code1() = K9CBC; @JvmStatic fun code3() = K9CBC; @JvmStatic fun codeThree() = K9CBC; @JvmStatic fun constantC() = K9CBC; @JvmStatic fun constantChar() = K9CBC; @JvmStatic fun constantMask() = K9CBC; @JvmStatic fun constantSeed() = K9CBC; @JvmStatic fun key() = K9CBC; @JvmStatic fun keyC() = K9CBC; @JvmStatic fun maskC() = K9CBC; @JvmStatic fun nextMaskA() = K9CBC; @JvmStatic fun part3() = K9CBC; @JvmStatic fun partB() = K9CBC; @JvmStatic fun value() = K9CBC; @JvmStatic fun xorKeyOne() = K9CBC }
object DecoderKey { @JvmStatic fun value() = KF501 }
object DecoderMask { @JvmStatic fun value() = K0EAA }
object EncodeThrowableEdge { @JvmStatic fun seed() = K55F0 }
object EntryNode { @JvmStatic fun seed() = K0EAA }
object FirstStringSeed { @JvmStatic fun seed() = K55F0 }
object FourthStringSeed { @JvmStatic fun seed() = K9CBC }
object Iface { @JvmStatic fun keyPart() = K9CBC }
object KeyBase { @JvmStatic fun value() = K55F0 }
object KeyMask { @JvmStatic fun value() = K9CBC }
object KeyMaskSource { @JvmStatic fun getMask() = K9CBC }
object KeyOffset { @JvmStatic fun value() = K0EAA }
object KeyPrimer { @JvmStatic fun value() = K0EAA }
/**
 * All four getters return KF501.
 */
object KeyProviderC { @JvmStatic fun codeD() = KF501; @JvmStatic fun key() = KF501; @JvmStatic fun keyC() = KF501; @JvmStatic fun mask() = KF501 }
/**
 * All six getters return K0EAA.
 */
object KeyProviderD { @JvmStatic fun altKey() = K0EAA; @JvmStatic fun codeC() = K0EAA; @JvmStatic fun keyD() = K0EAA; @JvmStatic fun mask() = K0EAA; @JvmStatic fun part2() = K0EAA; @JvmStatic fun seed() = K0EAA }
object KeySalt { @JvmStatic fun value() = K55F0 }
object KeySaltSource { @JvmStatic fun getSalt() = K0EAA }
object KeySeed { @JvmStatic fun value() = KF501 }
object KeySeedB { @JvmStatic fun seed() = K0EAA }
object KeySeedC { @JvmStatic fun seed() = KF501 }
object KeySeedSource { @JvmStatic fun getSeed() = K55F0 }
object KeySource { @JvmStatic fun value() = KF501 }
/**
 * KeySource0eaa, KeySource55f0, KeySource9cbc and KeySourceF501 each return the family their
 * suffix spells.
 */
object KeySource0eaa { @JvmStatic fun key() = K0EAA }
object KeySource55f0 { @JvmStatic fun key() = K55F0 }
object KeySource9cbc { @JvmStatic fun key() = K9CBC }
object KeySourceF501 { @JvmStatic fun key() = KF501 }
object LengthGuidesA { @JvmStatic fun seed() = K9CBC }
object MaskSource { @JvmStatic fun value() = K9CBC }
object Numpad { @JvmStatic fun keyPart() = KF501 }
object OuterClass { @JvmStatic fun seed() = K9CBC }
object PrimaryCharKey { @JvmStatic fun value() = K9CBC }
/**
 * mask and value belong to different families, K55F0 and KF501.
 */
object PrimaryKeyMask { @JvmStatic fun mask() = K55F0; @JvmStatic fun value() = KF501 }
/**
 * nextKey keeps no counter and returns K9CBC on every call; IntentEventLogger.Defaults xors it
 * with a constant of its own.
 */
object PrimaryKeySource { @JvmStatic fun nextKey() = K9CBC }
object PrimaryMask { @JvmStatic fun value() = K55F0 }
object PrimarySeed { @JvmStatic fun value() = KF501 }
/**
 * get and value both return KF501.
 */
object PrimaryStringKey { @JvmStatic fun get() = KF501; @JvmStatic fun value() = KF501 }
object QuaternaryCharKey { @JvmStatic fun value() = KF501 }
object QuaternaryKeyMask { @JvmStatic fun mask() = K0EAA; @JvmStatic fun value() = K0EAA }
object QuaternaryMask { @JvmStatic fun value() = K0EAA }
object SecondStringSeed { @JvmStatic fun seed() = K0EAA }
object SecondaryCharKey { @JvmStatic fun value() = K0EAA }
/**
 * mask gives KF501 and value gives K55F0, the reverse of PrimaryKeyMask.
 */
object SecondaryKeyMask { @JvmStatic fun mask() = KF501; @JvmStatic fun value() = K55F0 }
/**
 * Returns K55F0 on every call; IntentEventLogger.Defaults pairs it with PrimaryKeySource.nextKey.
 */
object SecondaryKeySource { @JvmStatic fun nextKey() = K55F0 }
object SecondaryMask { @JvmStatic fun value() = KF501 }
object SecondarySeed { @JvmStatic fun value() = K55F0 }
/**
 * get returns K0EAA but value returns K55F0, so the two cannot be swapped.
 */
object SecondaryStringKey { @JvmStatic fun get() = K0EAA; @JvmStatic fun value() = K55F0 }
object SeedPrimary { @JvmStatic fun seed() = K55F0 }
object SeedSecondary { @JvmStatic fun seed() = K0EAA }
object SeedSource { @JvmStatic fun value() = K0EAA }
/**
 * SeedSource55F0, SeedSource9CBC, SeedSourceEAAC and SeedSourceF501 each return the family their
 * suffix spells.
 */
object SeedSource55F0 { @JvmStatic fun seed() = K55F0 }
object SeedSource9CBC { @JvmStatic fun seed() = K9CBC }
object SeedSourceEAAC { @JvmStatic fun seed() = K0EAA }
object SeedSourceF501 { @JvmStatic fun seed() = KF501 }
object SeedTertiary { @JvmStatic fun seed() = KF501 }
object StringKeyHolder { @JvmStatic fun key() = K0EAA }
object StringKeyMixer { @JvmStatic fun mixKey() = K55F0 }
object StringKeyProvider { @JvmStatic fun key() = K55F0 }
/**
 * baseKey and key both return K9CBC.
 */
object StringKeySource { @JvmStatic fun baseKey() = K9CBC; @JvmStatic fun key() = K9CBC }
object StringKeySupplier { @JvmStatic fun key() = KF501 }
object StringKeyTable { @JvmStatic fun primaryKey() = K0EAA }
object StringSeedPrimary { @JvmStatic fun seed() = K55F0 }
object StringSeedSecondary { @JvmStatic fun seed() = K0EAA }
object TertiaryCharKey { @JvmStatic fun value() = K55F0 }
object TertiaryKeyMask { @JvmStatic fun mask() = K9CBC; @JvmStatic fun value() = K9CBC }
object TertiaryMask { @JvmStatic fun value() = K9CBC }
object TertiarySeed { @JvmStatic fun value() = K9CBC }
/**
 * get returns K9CBC while value returns K0EAA, unlike PrimaryStringKey, where both match.
 */
object TertiaryStringKey { @JvmStatic fun get() = K9CBC; @JvmStatic fun value() = K0EAA }
object ThirdStringSeed { @JvmStatic fun seed() = KF501 }
/**
 * This object and the next three each hold one getter, returning K55F0, K9CBC, K0EAA and KF501 in
 * that order.
 */
object u3cbu3c0u3c0u3cbu3cbu3cbu3cb { @JvmStatic fun ѵ0475ѵ04750475ѵ0475() = K55F0 }
object u3cbu3c0u3cbu3cbu3cbu3cbu3cb { @JvmStatic fun ѵѵѵ0475ѵѵ0475() = K9CBC }
object u3cbu3cbu3c0u3cbu3cbu3cbu3cb { @JvmStatic fun ѵѵ04750475ѵѵ0475() = K0EAA }
object u3cbu3cbu3cbu3c0u3cbu3cbu3cb { @JvmStatic fun ѵѵ0475ѵ0475ѵ0475() = KF501 }
