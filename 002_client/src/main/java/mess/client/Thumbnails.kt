package mess.client

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Least-recently-used cache of image thumbnails, keyed by file id and bounded by total bytes.
 * Concurrent requests for the same id share one download.
 */
class Thumbnails(
    private val api: MessApi,
    private val maxBytes: Long = 32L * 1024 * 1024,
) {
    private val lock = Mutex()
    /**
     * Access order: reads move entries to the end, so iteration starts at the least recently used.
     */
    private val cache = LinkedHashMap<String, ByteArray>(64, 0.75f, true)
    private val inFlight = mutableMapOf<String, CompletableDeferred<ByteArray?>>()
    private var cachedBytes = 0L

    suspend fun get(fileId: String): ByteArray? {
        // True when this call started the download and must complete it for the waiters.
        var mine = false
        val waitOn = lock.withLock {
            // Returning here leaves withLock, which still releases the mutex.
            cache[fileId]?.let { return it }
            val pending = inFlight[fileId]
            mine = pending == null
            if (pending != null) pending
            else CompletableDeferred<ByteArray?>().also { inFlight[fileId] = it }
        }
        if (!mine) return waitOn.await()
        // Any failure becomes null: waiters get null and nothing is cached, so a later call
        // retries.
        val fetched = runCatching { api.bytes(fileId) }.getOrNull()
        // Not cancellable, so a cancelled call still takes the lock, leaves inFlight and releases
        // its waiters; a later call then retries.
        withContext(NonCancellable) { lock.withLock {
            inFlight.remove(fileId)
            if (fetched != null) {
                cache[fileId] = fetched
                cachedBytes += fetched.size
                val eldest = cache.entries.iterator()
                // An entry larger than maxBytes evicts everything, itself included.
                while (cachedBytes > maxBytes && eldest.hasNext()) {
                    cachedBytes -= eldest.next().value.size
                    eldest.remove()
                }
            }
        } }
        waitOn.complete(fetched)
        return fetched
    }
}
