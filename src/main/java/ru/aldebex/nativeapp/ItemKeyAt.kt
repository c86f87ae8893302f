/*
 * Maps a list index to the key that key gives its item.
 */
package ru.aldebex.nativeapp

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
