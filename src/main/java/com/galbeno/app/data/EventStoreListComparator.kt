/*
 * Orders event entries newest first by comparing epochMs in reverse.
 */
package com.galbeno.app.data

internal class EventStoreListComparator : Comparator<EventStore.Entry> {
    override fun compare(a: EventStore.Entry, b: EventStore.Entry) = compareValues(b.epochMs, a.epochMs)
}
