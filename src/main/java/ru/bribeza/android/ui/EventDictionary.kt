/*
 * Pairs a name with a terms string as one value.
 */
package ru.bribeza.android.ui

/**
 * Equality and hashing compare both fields.
 */
data class EventDictionary(val name: String, val terms: String)
