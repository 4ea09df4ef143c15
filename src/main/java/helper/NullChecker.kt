/*
 * Returns true exactly when the value is null.
 */
package helper

object NullChecker {
    fun isNull(value: Any?) = value == null
}
