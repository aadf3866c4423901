package mess.client

object Servers {
    const val DEFAULT = "https://app-server.example"

    // старые адреса и их новые замены.
    private val moved = mapOf(
        "https://old-server.example" to DEFAULT,
    )

    /**
     * Актуальный адрес сервера: старый адрес заменяется новым,
     * остальные возвращаются как есть.
     */
    fun current(url: String): String {
        // Surrounding spaces and trailing slashes are ignored for lookup; unmatched input is
        // returned untrimmed.
        val key = url.trim().trimEnd('/')
        return moved[key] ?: url
    }
}
