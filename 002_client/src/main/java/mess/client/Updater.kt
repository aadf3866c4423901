package mess.client

import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Жизненный цикл обновления: проверка → загрузка → готов к установке.
 *
 * Файл скачивается в папку [dir], обрывы дозакачиваются, целостность
 * проверяется по SHA-256.
 */
class Updater(
    private val api: MessApi,
    private val currentVersionCode: Int,
    /** Артефакт релиза для своей платформы либо null. */
    private val artifactOf: (AppRelease) -> Artifact?,
    /** Папка хранения обновлений. */
    private val dir: File,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Запустить периодическую проверку; вернуть Job, чтобы остановить. */
    fun startChecking(every: Duration = 6.toDuration(DurationUnit.HOURS)): Job = scope.launch {
        while (isActive) {
            // A failed check does not end the loop, and delay still stops it on cancellation.
            runCatching { check() }
            delay(every)
        }
    }

    suspend fun check() {
        // With no release info the current state is kept.
        val latest = api.latestRelease() ?: return
        latest
            .takeIf { it.versionCode > currentVersionCode && artifactOf(it) != null }
            ?.let { release ->
                // Уже скачан/скачивается или точно тот же — не трогаем.
                when (val s = _state.value) {
                    is UpdateState.Downloading -> return
                    is UpdateState.Ready -> if (s.release.versionCode == release.versionCode) return
                    else -> {}
                }
                _state.value = UpdateState.Available(release)
            }
            ?: run { _state.value = UpdateState.None }
    }

    /** Скачать найденное обновление (и для «retry» — после ошибки). */
    fun download() {
        val release = when (val s = _state.value) {
            is UpdateState.Available -> s.release
            is UpdateState.Failed -> s.release
            else -> return
        }
        val artifact = artifactOf(release) ?: return
        // Downloading is set before launching, so a repeated call returns early in the when.
        _state.value = UpdateState.Downloading(release, 0f)
        scope.launch {
            _state.value = try {
                UpdateState.Ready(release, fetch(release, artifact))
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                UpdateState.Failed(release, describe(e))
            }
        }
    }

    /**
     * Скачивание с восстановлением: частичная загрузка пишется в `.part`, обрывы
     * дозакачиваются (до 5 повторов подряд), целостность по SHA-256. При обрыве
     * следующая попытка продолжает с того места, где остановилась предыдущая.
     */
    private suspend fun fetch(release: AppRelease, artifact: Artifact): File = withContext(Dispatchers.IO) {
        dir.mkdirs()
        val file = File(dir, "${release.versionCode}-${artifact.file}")
        // A finished file that already matches size and hash is reused without downloading.
        if (file.length() == artifact.size && sha256(file).equals(artifact.sha256, ignoreCase = true)) return@withContext file
        val part = File(dir, "${file.name}.part")
        // Подчищаем устаревшие версии обновлений.
        dir.listFiles()?.filter { it != part && it != file }?.forEach { it.delete() }

        var failures = 0
        while (true) {
            if (part.length() >= artifact.size) break
            try {
                val from = part.length()
                api.downloadPublic(artifact.file, from) { ch, resumed ->
                    var got = if (resumed) from else 0L // сервер не поддержал Range — пишем с нуля
                    // Append only when the server resumed from the offset; otherwise truncate and
                    // start over.
                    FileOutputStream(part, resumed).use { out ->
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            val n = ch.readAvailable(buf, 0, buf.size)
                            if (n == -1) break
                            out.write(buf, 0, n)
                            got += n
                            // Progress is a fraction of the expected size, so 64 MiB of 128 MiB
                            // gives 0.5.
                            _state.value = UpdateState.Downloading(release, got.toFloat() / artifact.size)
                        }
                    }
                }
                // Only a call that moved the fragment on, and not past the expected size, resets the
                // counter; one that did neither counts as a failure, so the limit still ends the loop.
                if (part.length() > from && part.length() <= artifact.size) failures = 0
                else error("Не удалось скачать обновление целиком")
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // The limit counts consecutive failures, so the sixth in a row rethrows; waits
                // grow as 3, 6, 9, 12 and 15 seconds.
                if (++failures > 5) throw e
                delay(3_000L * failures)
            }
            // A fragment longer than the artifact cannot be valid, so it is dropped and the next
            // pass starts from zero.
            if (part.length() > artifact.size) part.delete() // битый фрагмент считаем с нуля
        }

        if (!sha256(part).equals(artifact.sha256, ignoreCase = true)) {
            part.delete()
            error("Файл обновления повреждён, попробуйте ещё раз")
        }
        // Remove the old target first because renameTo can fail when it exists.
        file.delete()
        if (!part.renameTo(file)) error("Не удалось сохранить обновление")
        file
    }

    private fun sha256(file: File): String {
        if (!file.exists()) return ""
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(1024 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
