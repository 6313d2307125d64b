/*
 * Items sit in an ArrayList guarded by the instance lock.
 */
package com.dranotia.android.data.repositories

/**
 * In memory; safe to share between the thread that adds and the one that drains.
 */
internal class RealCacheRepository<T> : CacheRepository<T> {
    private val items = ArrayList<T>()

    @Synchronized
    override fun add(item: T) {
        items.add(item)
    }

    /**
     * Copying and clearing happen under one lock, so an add racing with drain lands in either this
     * batch or the next, never in neither.
     */
    @Synchronized
    override fun drain(): ArrayList<T> = ArrayList(items).also { items.clear() }
}
