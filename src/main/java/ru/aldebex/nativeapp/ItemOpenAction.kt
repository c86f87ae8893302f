/*
 * No-argument action that passes its fixed item to onOpen when invoked.
 */
package ru.aldebex.nativeapp

class ItemOpenAction(
    private val onOpen: (Api.Item) -> Unit,
    private val item: Api.Item
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
