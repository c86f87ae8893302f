/*
 * Starts outgoing content moving one twelfth of its width left, e.g. 1200 gives -100.
 */
package ru.aldebex.nativeapp

object SlideOutOffset : (Int) -> Int {
    override fun invoke(it: Int): Int = -it / 12
}
