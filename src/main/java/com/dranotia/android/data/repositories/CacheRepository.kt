/*
 * First-in-first-out buffer contract; drain returns everything at once and resets the store.
 */
package com.dranotia.android.data.repositories

/**
 * Items in the order added, until drained.
 */
internal interface CacheRepository<T> {
    fun add(item: T)
    /** Every item held, oldest first; the store is then empty. */
    fun drain(): ArrayList<T>
}
