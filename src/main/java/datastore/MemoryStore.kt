/*
 * Each key keeps its loaded value until invalidate is called, and asMap returns the live cache
 * rather than a copy.
 */
package datastore

import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/** An in-memory cache that loads a missing key when the returned Single is subscribed. */
open class MemoryStore<K : Any, V : Any>(private val load: (K) -> V) {

    private val cache = ConcurrentHashMap<K, V>()

    /**
     * Under contention load may run twice for one key, but the first value stored is the one every
     * caller gets.
     */
    fun getObjectObservable(key: K): Single<V> = Single.fromCallable { cache.getOrPut(key) { load(key) } }

    fun asMap(): Map<K, V> = cache

    fun invalidate(key: K) {
        cache.remove(key)
    }
}
