/*
 * Draws the workspace settings panel, which reports whether the text has been improved and lets
 * the user pick an improvement model. It either collects the Yandex AI Studio key and folder ID or
 * offers buttons that switch the workspace tab. It can also show the improvement progress, any
 * gateway message and a retry action. Every branch is chosen from the current `MainUiState`
 * snapshot. User actions are passed to `MainViewModel` or written into state objects owned by the
 * caller, so the form fields, form visibility and the selected tab outlive this composable.
 */
package ru.bribeza.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.bribeza.android.R

/**
 * Takes only state holders from its caller. Typing into the fields, hiding or showing the form and
 * setting `workspaceTab` therefore change the caller's state directly, and each change recomposes
 * this panel from the new values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WorkspaceSettingsContent(
    viewModel: MainViewModel,
    state: State<MainUiState>,
    showYandexSettings: MutableState<Boolean>,
    yandexKey: MutableState<String>,
    yandexFolder: MutableState<String>,
    workspaceTab: MutableIntState
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A non-null `originalResult` is taken as the sign that an improvement has already
        // replaced the text. The same check later controls whether the retry button appears.
        Text(
            if (state.value.originalResult == null) "Текст не улучшен" else "Текст улучшен",
            fontWeight = FontWeight.Bold
        )
        Text("Модель улучшения", style = MaterialTheme.typography.labelLarge)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            ModelSelectionItems(viewModel, state)
        }
        // The form appears when the gateway is not configured or when the user asked to edit it.
        // For example, with `yandexConfigured` true and `showYandexSettings` false, the two action
        // buttons and the settings link appear instead.
        if (!state.value.yandexConfigured || showYandexSettings.value) {
            OutlinedTextField(
                value = yandexKey.value,
                onValueChange = { yandexKey.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ключ API") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            OutlinedTextField(
                value = yandexFolder.value,
                onValueChange = { yandexFolder.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("ID каталога") },
                singleLine = true
            )
            // Both values go to the view model first. After that, only the key is cleared, so the
            // secret is not kept in the field, while the folder ID stays filled in for the next
            // edit. The form is then hidden, although it stays visible while `yandexConfigured` is
            // false.
            Button(
                onClick = {
                    viewModel.saveYandexSettings(yandexKey.value, yandexFolder.value)
                    if (yandexKey.value.isNotBlank() && yandexFolder.value.isNotBlank()) {
                        yandexKey.value = ""
                        showYandexSettings.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = yandexKey.value.isNotBlank() && yandexFolder.value.isNotBlank()
            ) { Text("Сохранить Yandex AI Studio") }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The two buttons share the row equally through `weight(1f)`. Each one only writes
                // a tab index, 1 here and 2 below, and the caller reads that index to decide what
                // to show.
                OutlinedButton(
                    onClick = { workspaceTab.intValue = 1 },
                    modifier = Modifier.weight(1f)
                ) {
                    WorkspaceButtonLabel(
                        title = "Исправить текст",
                        iconRes = R.drawable.ic_sparkles_line,
                        iconDescription = "Улучшить"
                    )
                }
                OutlinedButton(
                    onClick = { workspaceTab.intValue = 2 },
                    modifier = Modifier.weight(1f)
                ) {
                    WorkspaceButtonLabel(
                        title = "Перевести",
                        iconRes = R.drawable.ic_language,
                        iconDescription = "Перевод"
                    )
                }
            }
            // Sets the flag that brings the form back, even when the gateway is already
            // configured.
            TextButton(
                onClick = { showYandexSettings.value = true },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                WorkspaceButtonLabel(
                    title = "Изменить настройки шлюза",
                    iconRes = R.drawable.ic_settings,
                    iconDescription = "Настройки"
                )
            }
        }
        if (state.value.improvingText) {
            // The progress is passed as a lambda, so it is read when the bar is drawn rather than
            // during composition. The bar draws values in the range 0f to 1f.
            LinearProgressIndicator(
                progress = { state.value.improvementProgress },
                modifier = Modifier.fillMaxWidth()
            )
        }
        state.value.yandexMessage?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
        // Retry is offered only when an earlier improvement exists and none is running. This means
        // a second improvement cannot be started while one is in progress.
        if (state.value.originalResult != null && !state.value.improvingText) {
            TextButton(
                onClick = { viewModel.retry() },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                WorkspaceButtonLabel(
                    title = "Повторить улучшение",
                    iconRes = R.drawable.ic_retry,
                    iconDescription = "Повторить"
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ModelSelectionItems(
    viewModel: MainViewModel,
    state: State<MainUiState>
) {
    // The segments follow the declaration order of `ImprovementModel.entries`. `itemShape(index,
    // size)` rounds only the outer corners of the first and last segments. A segment shows as
    // selected when its model equals the one in the state.
    ImprovementModel.entries.forEachIndexed { index, model ->
        SegmentedButton(
            selected = state.value.improvementModel == model,
            onClick = { viewModel.selectImprovementModel(model) },
            shape = SegmentedButtonDefaults.itemShape(index, ImprovementModel.entries.size),
            label = { Text(model.shortTitle(), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
    }
}

/**
 * One segment per installed language, or the selected one alone when none are known.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.LanguageChoices(vm: MainViewModel, state: State<MainUiState>) {
    // Languages are matched by plain equality. If the selected language is not among the installed
    // ones, none of the segments shows as selected.
    val languages = state.value.installedLanguages.ifEmpty { listOf(state.value.selectedLanguage) }
    languages.forEachIndexed { index, language ->
        SegmentedButton(
            selected = language == state.value.selectedLanguage,
            onClick = { vm.edit { copy(selectedLanguage = language) } },
            shape = SegmentedButtonDefaults.itemShape(index, languages.size),
            label = { Text(language) }
        )
    }
}

/**
 * A shared label that places an 18 dp icon 6 dp before the title, with the two centred vertically.
 * The description is given to the image for accessibility services.
 */
@Composable
internal fun WorkspaceButtonLabel(title: String, @DrawableRes iconRes: Int, iconDescription: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(iconRes), iconDescription, Modifier.size(18.dp))
        Text(title)
    }
}
