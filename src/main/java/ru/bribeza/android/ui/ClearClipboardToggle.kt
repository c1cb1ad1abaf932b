package ru.bribeza.android.ui

/**
 * Switch handler: sets and keeps clearClipboardAfterPaste.
 */
internal class ClearClipboardToggle(private val vm: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = vm.setClearClipboardAfterPaste(checked)
}
