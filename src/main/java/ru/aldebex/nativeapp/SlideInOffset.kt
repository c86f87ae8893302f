/*
 * Starts incoming content one twelfth of its full width to the right, e.g. 1200 gives 100.
 */
package ru.aldebex.nativeapp

object SlideInOffset : (Int) -> Int {
    override fun invoke(it: Int): Int = it / 12
}
