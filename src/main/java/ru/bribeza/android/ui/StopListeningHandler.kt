package ru.bribeza.android.ui

/**
 * Click handler: stops the recognizer and the file run.
 */
internal class StopListeningHandler(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.stopListening()
}
