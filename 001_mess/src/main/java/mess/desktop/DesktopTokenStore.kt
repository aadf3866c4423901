package mess.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.readBytes
import kotlin.io.writeBytes
import kotlin.text.decodeToString
import kotlin.text.encodeToByteArray
import kotlinx.serialization.json.Json
import mess.client.StoredSession
import mess.client.TokenStore

/**
 * Хранение сессии на диске в виде JSON; на Windows поверх него шифруется через DPAPI
 * (данные привязаны к аккаунту ОС). В кэше держится последняя сохранённая или
 * загруженная сессия, и [load] сначала отдаёт её.
 */
class DesktopTokenStore(private val file: File = File(appDataDir, "session.bin")) : TokenStore {

    private val json = Json { ignoreUnknownKeys = true }

    /** Кэш последней принятой сессии. */
    @Volatile private var cached: StoredSession? = null

    override fun load(): StoredSession? {
        // The cached session wins, so later changes to the file are not seen until clear().
        cached?.let { return it }
        if (!file.exists()) return null
        // Any read, decrypt or parse failure yields null instead of throwing.
        return runCatching {
            val raw = file.readBytes()
            // DPAPI data decrypts only under the same OS account, so a session file copied
            // elsewhere loads as null.
            val plain = if (isWindows) Crypt32Util.cryptUnprotectData(raw) else raw
            json.decodeFromString(StoredSession.serializer(), plain.decodeToString())
        }.getOrNull()?.also { cached = it }
    }

    override fun save(session: StoredSession) {
        // The cache is set first, so this run keeps the new session even if the write throws.
        cached = session
        val plain = json.encodeToString(StoredSession.serializer(), session).encodeToByteArray()
        // Пишем во временный файл и атомарно переименовываем — чтобы аварийное завершение
        // при записи не оставило недописанный (повреждённый) session.bin.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(if (isWindows) Crypt32Util.cryptProtectData(plain) else plain)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    override fun clear() {
        cached = null
        // The result of delete is ignored; a leftover file would load again after restart.
        file.delete()
    }
}
