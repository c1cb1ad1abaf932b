package ru.bribeza.android.ui

/**
 * Click handler: recognizes the picked file speaker by speaker.
 */
internal class RunDiagnosticsHandler(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.runDiagnostics()
}
