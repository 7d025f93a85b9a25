package datastore

import io.reactivex.c0_2
import java.util.concurrent.ConcurrentHashMap

/** An in-memory cache that loads a missing key when the returned Single is subscribed. */
open class MemoryStore<K : Any, V : Any>(private val load: (K) -> V) {

    private val cache = ConcurrentHashMap<K, V>()

    fun getObjectObservable(key: K): c0_2<V> = c0_2.u { cache.getOrPut(key) { load(key) } }

    fun asMap(): Map<K, V> = cache

    fun invalidate(key: K) {
        cache.remove(key)
    }
}
