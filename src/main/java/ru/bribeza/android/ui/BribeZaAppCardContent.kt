/*
 * Draws the clipboard, audio-preparation and diagnostics section of a card as part of a Compose
 * column. Every control reads the shared MainUiState through one State and sends user actions to
 * MainViewModel. The host supplies launchers for the file picker and the microphone permission
 * request. Buttons enable or disable each other through the preparingForSamsung, source,
 * onDeviceAvailable and listening flags, so only valid actions can be tapped.
 */
package ru.bribeza.android.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Holds what the host screen provides; state.value is read during composition, so any change to
 * MainUiState recomposes the affected controls.
 */
internal class BribeZaAppCardContent(
    private val vm: MainViewModel,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri>,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val state: State<MainUiState>,
    private val micGranted: MutableState<Boolean>
) {
    /**
     * Declared on ColumnScope, so it must be called inside a Column, and its controls stack
     * vertically there.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight of one takes all width the switch leaves, keeping the switch at the row's
            // end.
            Text(
                text = "Очищать буфер после вставки",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            // The switch holds no value of its own; it changes only after the view model updates
            // clearClipboardAfterPaste in the state.
            Switch(
                checked = state.value.clearClipboardAfterPaste,
                onCheckedChange = { vm.setClearClipboardAfterPaste(it) }
            )
        }
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = { vm.clearClipboard() }
        ) { Text("Очистить буфер сейчас") }
        HorizontalDivider()
        Text("Подготовить аудиозапись", fontWeight = FontWeight.Bold)
        // Until a file is chosen, fileName is null and the hint about the save folder is shown
        // instead.
        Text(
            text = state.value.fileName
                ?: "Файл будет сохранён в Recordings/BribeZa.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Disabled while preparation runs, so the source cannot change mid-run.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.value.preparingForSamsung,
            onClick = { filePicker.launch(arrayOf("audio/*")) }
        ) { Text("Выбрать готовый аудиофайл") }
        // Needs a chosen source and no preparation already running; the label switches to the
        // in-progress text meanwhile.
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = state.value.source != null && !state.value.preparingForSamsung,
            onClick = { vm.prepareForSamsung() }
        ) { PrepareButtonLabel(state) }
        // A bar appears only while preparing and only if fileProgress is not null; otherwise
        // nothing is drawn.
        val progress = if (state.value.preparingForSamsung) state.value.fileProgress else null
        progress?.let { LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth()) }
        // Shown only after the prepared file is ready; if the package has no launch intent, the
        // tap does nothing.
        if (state.value.samsungFileReady) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    // Opens Samsung Voice Recorder when it is installed
                    context.packageManager.getLaunchIntentForPackage("com.sec.android.app.voicenote")
                        ?.let(context::startActivity)
                }
            ) { Text("Открыть диктофон") }
        }
        HorizontalDivider()
        Text("Диагностика", fontWeight = FontWeight.Bold)
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            LanguageChoices(vm, state)
        }
        // Allowed only when on-device recognition is available and no listening session is
        // running.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            enabled = state.value.onDeviceAvailable && !state.value.listening,
            onClick = { onMicButtonClick(vm, permission, micGranted) }
        ) { Text("Микрофон: тест 5 секунд") }
        // Also needs a chosen source, unlike the microphone test.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            enabled = state.value.source != null && state.value.onDeviceAvailable && !state.value.listening,
            onClick = { vm.runDiagnostics() }
        ) { Text("Диагностика распознавания") }
        // The stop button appears exactly when the two buttons above are disabled for listening.
        if (state.value.listening) {
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = { vm.stopListening() }
            ) { Text("Остановить") }
        }
        HorizontalDivider()
        // Each diagnostics entry becomes one bullet line; an empty list draws nothing.
        state.value.diagnostics.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        Text(
            text = "Версия 1.1.2-event-dictionaries",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    private fun onMicButtonClick(
        vm: MainViewModel,
        permission: ManagedActivityResultLauncher<String, Boolean>,
        micGranted: MutableState<Boolean>
    ) {
        // Without the permission, it only launches the request; starting the test afterwards is
        // left to the launcher's result callback or a later tap.
        if (micGranted.value) vm.startMicrophoneTest()
        else permission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * The prepare button's text, which says when the file is being prepared.
 */
@Composable
internal fun PrepareButtonLabel(state: State<MainUiState>) {
    // Reads the same preparingForSamsung flag that disables the button, so the text and the
    // disabled state change together.
    Text(if (state.value.preparingForSamsung) "Подготовка…" else "Подготовить для диктофона")
}
