package ru.bribeza.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The prepare button's text, with the progress while the file is prepared.
 */
@Composable
internal fun ButtonLabel(state: State<MainUiState>) {
    val progress = state.value.fileProgress?.let { " ${(it * 100).toInt()}%" }.orEmpty()
    Text(if (state.value.preparingForSamsung) "Подготовка…$progress" else "Подготовить для диктофона")
}

/**
 * One segment per installed language, or the selected one alone when none are known.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.SegmentedChoices(vm: MainViewModel, state: State<MainUiState>) {
    val languages = state.value.installedLanguages.ifEmpty { listOf(state.value.selectedLanguage) }
    languages.forEachIndexed { index, language ->
        SegmentedButton(
            selected = language == state.value.selectedLanguage,
            onClick = { vm.edit { it.copy(selectedLanguage = language) } },
            shape = SegmentedButtonDefaults.itemShape(index, languages.size),
            label = { Text(language) }
        )
    }
}

@Composable
internal fun WorkspaceButtonLabel(title: String, @DrawableRes iconRes: Int, iconDescription: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(iconRes), iconDescription, Modifier.size(18.dp))
        Text(title)
    }
}
