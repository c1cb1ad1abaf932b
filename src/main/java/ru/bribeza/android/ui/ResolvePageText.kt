package ru.bribeza.android.ui

internal suspend fun MainViewModel.resolvePageText(value: String): String = if (value.startsWith("https://") || value.startsWith("http://")) fetchPageText(value) else value
