package ru.bribeza.android.ui

/** Switch handler: sets and keeps clearClipboardAfterPaste. */
internal class ClearClipboardToggle(private val vm: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = vm.setClearClipboardAfterPaste(checked)
}

/** Click handler: prepares the picked file for the voice recorder. */
internal class StartSamsungPreparation(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.prepareForSamsung()
}

/** Click handler: recognizes the picked file speaker by speaker. */
internal class RunDiagnosticsHandler(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.runDiagnostics()
}

/** Click handler: stops the recognizer and the file run. */
internal class StopListeningHandler(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.stopListening()
}
