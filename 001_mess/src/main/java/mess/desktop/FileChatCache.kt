package mess.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mess.client.ChatCache

/**
 * [ChatCache] в отдельном файле на сервер+пользователя — чтобы при смене аккаунта/сервера
 * чужой кэш сразу отбрасывался ещё на уровне имени файла.
 */
class FileChatCache(serverUrl: String, userId: Long) : ChatCache {

    /**
     * Trimming '/' maps "host/" and "host" to one file; toUInt keeps a minus sign out of the name.
     */
    private val file = File(appDataDir, "cache-${serverUrl.trimEnd('/').hashCode().toUInt()}-$userId.json")

    override suspend fun read(): String? = withContext(Dispatchers.IO) {
        // With no file this returns null; read errors propagate to the caller.
        if (file.exists()) file.readText() else null
    }

    override suspend fun write(snapshot: String): Unit = withContext(Dispatchers.IO) {
        // Атомарно через tmp, чтобы сбой посреди записи не оставил обрезанный кэш-файл.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(snapshot)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Unlike read and write, this runs on the caller's thread.
     */
    fun delete() {
        file.delete()
    }
}
