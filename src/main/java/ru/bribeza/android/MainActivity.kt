/*
 * Hosts the app's single Compose screen, which reads MainViewModel's state flow and sends user
 * actions back to that view model. onCreate gets the view model through an
 * AndroidViewModelFactory, so a recreated activity gets the same instance, then sets MainScreen as
 * the content. MainScreen registers the document picker and microphone permission launchers, hands
 * them with the state to BribeZaAppCardContent, and switches a small workspace area by a
 * remembered tab index. EventDictionaries edits the dictionary fields of the state through vm.edit
 * and lists the saved dictionaries as toggles.
 */
package ru.bribeza.android

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import ru.bribeza.android.ui.BribeZaAppCardContent
import ru.bribeza.android.ui.MainUiState
import ru.bribeza.android.ui.MainViewModel
import ru.bribeza.android.ui.WorkspaceSettingsContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this activity, so ViewModelProvider returns the same MainViewModel on
        // recreation, and AppTest reaches that instance through the same provider.
        val vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[MainViewModel::class.java]
        setContent { MaterialTheme { MainScreen(vm) } }
    }

    /** One scrollable screen: status, workspace, the app card and the event dictionaries. */
    @Composable
    private fun MainScreen(vm: MainViewModel) {
        // Reading state.value inside this composable subscribes to it, so each edit on the view
        // model recomposes the screen.
        val state = vm.state.collectAsState()
        // The card takes a launcher of non-null Uri; a cancelled pick still delivers null
        @Suppress("UNCHECKED_CAST")
        val openDocument = ActivityResultContracts.OpenDocument() as ActivityResultContract<Array<String>, Uri>
        // The cast to Uri? brings back the null that the declared contract type hides: a cancelled
        // pick is dropped, and only a chosen document reaches onFilePicked.
        val filePicker = rememberLauncherForActivityResult(openDocument) { uri -> (uri as Uri?)?.let(vm::onFilePicked) }
        // Starts from the current grant, so the card knows without asking. The permission launcher
        // below overwrites it with the user's answer.
        val micGranted = remember { mutableStateOf(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
        val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micGranted.value = it }
        // 0 shows the workspace settings, 1 the paste and improve actions, and any other value the
        // translate action. The action buttons set it back to 0 after starting their work.
        val workspaceTab = remember { mutableIntStateOf(0) }
        // Remembered once, so the card keeps the first launchers and state objects it was given
        // and is not rebuilt on recomposition.
        val card = remember { BribeZaAppCardContent(vm, filePicker, this, permission, state, micGranted) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(state.value.status, style = MaterialTheme.typography.bodySmall)
            // Partial recognition text is shown only while a recognition run is active.
            if (state.value.listening) Text(state.value.partialResult)
            if (state.value.result.isNotEmpty()) Text(state.value.result)
            when (workspaceTab.intValue) {
                // These three remembered values leave the composition when another tab is chosen,
                // so returning to tab 0 starts them afresh.
                0 -> WorkspaceSettingsContent(
                    vm, state, remember { mutableStateOf(false) }, remember { mutableStateOf("") }, remember { mutableStateOf("") }, workspaceTab
                )
                1 -> {
                    OutlinedButton(onClick = vm::pasteFromClipboard) { Text("Вставить из буфера") }
                    // improveText reads the current result by default and launches its own
                    // coroutine, so the tab can return to 0 at once.
                    Button(onClick = { vm.improveText(); workspaceTab.intValue = 0 }) { Text("Улучшить текст") }
                }
                else -> Button(onClick = { vm.translate(); workspaceTab.intValue = 0 }) { Text("Перевести на английский") }
            }
            // Back is offered only on the tabs other than 0, which is the resting state.
            if (workspaceTab.intValue != 0) TextButton(onClick = { workspaceTab.intValue = 0 }) { Text("Назад") }
            HorizontalDivider()
            // with(card) brings the card's members into scope so its Content composable can be
            // called here.
            with(card) { Content() }
            HorizontalDivider()
            EventDictionaries(vm, state)
        }
    }

    @Composable
    private fun EventDictionaries(vm: MainViewModel, state: State<MainUiState>) {
        val current = state.value
        // Toggling openDictionaryWorkspace shows or hides the editor below. The saved list is
        // shown either way.
        TextButton(onClick = { vm.edit { copy(openDictionaryWorkspace = !openDictionaryWorkspace) } }) {
            Text("Словари событий", fontWeight = FontWeight.Bold)
        }
        if (current.openDictionaryWorkspace) {
            OutlinedTextField(current.eventDictionarySource, { vm.edit { copy(eventDictionarySource = it) } }, label = { Text("Адрес страницы или текст") })
            // Disabled while an extraction runs, so a second request cannot start before
            // extractingEventDictionary is cleared.
            OutlinedButton(onClick = vm::extractEventDictionary, enabled = !current.extractingEventDictionary) {
                Text(if (current.extractingEventDictionary) "Извлечение…" else "Извлечь термины")
            }
            OutlinedTextField(current.eventDictionaryName, { vm.edit { copy(eventDictionaryName = it) } }, label = { Text("Название словаря") })
            OutlinedTextField(current.eventDictionaryDraft, { vm.edit { copy(eventDictionaryDraft = it) } }, label = { Text("Термины") })
            Button(onClick = vm::saveEventDictionary) { Text("Сохранить словарь") }
        }
        current.eventDictionaries.forEach { dictionary ->
            val active = dictionary.name == current.activeEventDictionary
            // Tapping the active dictionary clears the selection, and tapping another replaces it.
            // At most one is active, marked with a check.
            TextButton(onClick = { vm.toggleEventDictionary(dictionary.name) }) { Text((if (active) "✓ " else "") + dictionary.name) }
        }
    }
}
