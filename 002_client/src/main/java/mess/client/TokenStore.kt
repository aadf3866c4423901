package mess.client

/** Persists the session across app restarts. */
interface TokenStore {
    /**
     * Null when nothing is stored.
     */
    fun load(): StoredSession?
    fun save(session: StoredSession)
    fun clear()
}
