/*
 * Small inline helpers for checks that either yield a value or pass control to an orElse block,
 * which must throw because it returns Nothing. The rest are shortcuts for null and type checks.
 */
package app.ble.gatt

inline fun <T> withScope(block: (CloseableScope) -> T): T =
  CloseableScope().use(block)

inline fun <T : Any> forEachGenerated(noinline nextFunction: () -> T?, block: (T) -> Unit) {
  // generateSequence ends at the first null from nextFunction, so block runs for each value
  // produced before that null.
  for (element in generateSequence(nextFunction)) block(element)
}

inline fun <T, U : T> ifEqual(ifEq: T, other: U, action: (U) -> Unit) {
  if (ifEq == other) action(ifEq as U)
}

inline fun <T, U : T> ifNotEqual(ifNotEq: T, other: U, action: (T) -> Unit) {
  if (ifNotEq != other) action(ifNotEq)
}

fun Any?.isNotNull() = this != null
fun Any?.isNull() = this == null

fun <T> T.isInList(vararg ts: T) = ts.contains(this)

inline fun <reified T : Any> typeSimpleName(): String = T::class.java.simpleName
fun Any.simpleClassName(): String = this.javaClass.simpleName

fun <T> singletonIterable(value: T): Iterable<T> = listOf(value)

fun CharSequence?.isNullOrEmpty(): Boolean = this == null || this.length == 0

/**
 * The default predicate accepts any non-null value, so with it only null reaches orElse.
 */
inline fun <T> takeIfMatchingOrThrow(
  value: T?,
  predicate: (T) -> Boolean = { true },
  orElse: () -> Nothing
): T =
  value?.takeIf(predicate) ?: orElse()

inline fun <T> T?.takeIfMatchingAny(
  predicate: (T) -> Boolean = { true },
  orElse: () -> Nothing
): T =
  this?.takeIf(predicate) ?: orElse()

/**
 * A null in either place reaches orElse before the predicate is run.
 */
inline fun <T1, T2> pairIfMatching(
  first: T1?,
  second: T2?,
  predicate: (T1, T2) -> Boolean = { _, _ -> true },
  orElse: () -> Nothing
): Pair<T1, T2> =
  if (first != null && second != null && predicate(first, second)) Pair(first, second)
  else orElse()

/**
 * false reaches orElse, and true is returned.
 */
inline fun Boolean.trueOrElse(orElse: () -> Nothing): Boolean =
  takeIf { it } ?: orElse()

inline fun firstTrueOrElse(
  functionToTry: () -> Boolean,
  orElse: () -> Nothing
): Boolean {
  return functionToTry().trueOrElse(orElse)
}

// A Boolean must be true; any other value must be an instance of T.
inline fun <reified T> T?.unboxBooleanOrElse(orElse: () -> Nothing): T =
  when (this) {
    is Boolean -> trueOrElse(orElse) as T
    is T -> this
    else -> orElse()
  }

/** Text for log lines. */
object ValueText {
  @JvmStatic
  fun describe(value: Any?): String = value.toString()
}
