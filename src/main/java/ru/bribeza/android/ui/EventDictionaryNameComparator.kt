/*
 * Orders dictionaries by lowercased name, so "alice" sorts before "Bob".
 */
package ru.bribeza.android.ui

internal class EventDictionaryNameComparator : Comparator<EventDictionary> {
    override fun compare(a: EventDictionary, b: EventDictionary): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
