/*
 * Tests Updater downloads against a release served from a temporary directory: resuming from a
 * partial file, rejecting a file whose hash differs, and not refetching a file longer than the
 * release says. release writes a release.json with versionCode 9 and a windows archive name, plus
 * the archive itself. After check has read the release, each test overwrites the archive, so the
 * server serves other bytes than those described. Tests then wait for Ready or Failed, or watch
 * progress.
 */
package mess.client

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mess.stubs.StubConfig

class UpdaterTest {
    private val releases = Files.createTempDirectory("releases").toFile()
    /**
     * 700,000 bytes of a repeating pattern, used both as the release archive and as the expected
     * result.
     */
    private val data = ByteArray(700_000) { (it * 7 % 256).toByte() }

    private fun release(): File {
        File(releases, "release.json").writeText("""{"versionCode":9,"versionName":"1.9","windows":"Mess-1.9.zip"}""")
        return File(releases, "Mess-1.9.zip").apply { writeBytes(data) }
    }

    /**
     * { it.windows } picks the windows file name from the release description.
     */
    private fun Harness.updater(dir: File) = Updater(api(), 8, { it.windows }, dir, scope)

    @Test
    fun aDownloadResumesWhereThePartEnds() = runBlocking {
        val zip = release()
        Harness(StubConfig(releasesDir = releases)).use { h ->
            val dir = Files.createTempDirectory("updates").toFile()
            val updater = h.updater(dir)
            updater.check()
            // Release versionCode 9 makes check report an available update.
            assertIs<UpdateState.Available>(updater.state.value)
            // the first half is already here; the server's first half is spoiled, so only a resumed
            // download ends with the right hash
            File(dir, "9-Mess-1.9.zip.part").writeBytes(data.copyOf(350_000))
            // The served file now has zeros in its first 350,000 bytes and the correct bytes after
            // them.
            zip.writeBytes(ByteArray(350_000) + data.copyOfRange(350_000, data.size))
            updater.download()
            // Waits for either outcome, so a failure shows up as a wrong type instead of a
            // timeout.
            val ready = updater.state.until { it is UpdateState.Ready || it is UpdateState.Failed }
            assertIs<UpdateState.Ready>(ready)
            assertTrue(data.contentEquals(ready.file.readBytes()))
        }
    }

    @Test
    fun aFileWithAnotherHashIsRejected() = runBlocking {
        val zip = release()
        Harness(StubConfig(releasesDir = releases)).use { h ->
            val updater = h.updater(Files.createTempDirectory("updates").toFile())
            updater.check()
            // Same length, different content, so only the hash check can catch it.
            zip.writeBytes(data.reversedArray())
            updater.download()
            val failed = updater.state.until { it is UpdateState.Ready || it is UpdateState.Failed }
            assertEquals("Файл обновления повреждён, попробуйте ещё раз", (failed as UpdateState.Failed).reason)
        }
    }

    @Test
    fun aFileLongerThanTheReleaseSaysIsNotFetchedOverAndOver() = runBlocking {
        val zip = release()
        Harness(StubConfig(releasesDir = releases)).use { h ->
            val updater = h.updater(Files.createTempDirectory("updates").toFile())
            updater.check()
            // One byte longer than the release describes.
            zip.writeBytes(data + ByteArray(1))
            // each new pass starts again from zero, so the progress falls back
            var restarts = 0
            // Counts each time the reported progress drops below the last value while downloading.
            val watch = h.scope.launch {
                var last = 0f
                updater.state.collect { s -> if (s is UpdateState.Downloading) { if (s.progress < last) restarts++; last = s.progress } }
            }
            updater.download()
            delay(2_000) // the first retry waits 3 s
            watch.cancel()
            // Two seconds in, the updater is still downloading and its progress has never dropped.
            assertIs<UpdateState.Downloading>(updater.state.value)
            assertEquals(0, restarts)
        }
    }
}
