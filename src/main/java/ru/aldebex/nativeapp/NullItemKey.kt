/*
 * Key function that ignores its argument and always returns null.
 */
package ru.aldebex.nativeapp

object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
