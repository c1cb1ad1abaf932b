package ru.bribeza.android.ui

/**
 * Click handler: prepares the picked file for the voice recorder.
 */
internal class StartSamsungPreparation(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.prepareForSamsung()
}
