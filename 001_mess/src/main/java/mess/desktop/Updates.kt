package mess.desktop

import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import mess.client.MessApi
import mess.client.Updater

/** Null when not running from a jpackage install that has app and runtime folders. */
private val installDir: File? = System.getProperty("jpackage.app-path")
    ?.let { File(it).parentFile }
    ?.takeIf { File(it, "app").isDirectory && File(it, "runtime").isDirectory }

fun getInstallDir(): File? = installDir

/** Null when there is no install directory to update. */
fun newUpdater(api: MessApi, scope: CoroutineScope): Updater? =
    installDir?.let { dir ->
        Updater(
            api,
            AppVersion.CODE,
            { release -> release.windows },
            File(appDataDir, "updates"),
            scope,
        )
    }

/** Writes the apply script, starts it through PowerShell and exits; the script waits for the listed
 *  processes to exit before replacing the install directory and restarting the app. */
fun applyUpdateAndRestart(zip: File) {
    val dir = installDir ?: return
    // Written beside the zip, where the script also appends apply.log.
    val script = File(zip.parentFile, "apply.ps1").apply { writeText(APPLY_SCRIPT) }
    val me = ProcessHandle.current()
    // This process and, if it is Mess.exe, the launcher that started it.
    val pids = listOfNotNull(
        me.pid(),
        me.parent().orElse(null)?.takeIf { it.info().command().orElse("").endsWith("Mess.exe", ignoreCase = true) }?.pid(),
    )
    // The script runs hidden and on its own, waiting up to 60 seconds per listed process and then
    // half a second, so the install files are free before copying.
    ProcessBuilder(
        "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
        "-File", script.absolutePath, "-Zip", zip.absolutePath, "-Target", dir.absolutePath, "-Pids", pids.joinToString(","),
    ).start()
    // Exits right away so this process stops holding the files being replaced.
    exitProcess(0)
}

/**
 * The archive must hold a Mess folder with Mess.exe. A robocopy code of 8 or above means failure.
 * The app is restarted even when the update fails, with the error logged.
 */
private const val APPLY_SCRIPT = """param([string]${'$'}Zip, [string]${'$'}Target, [string]${'$'}Pids)
${'$'}ErrorActionPreference = 'Stop'
${'$'}log = Join-Path (Split-Path ${'$'}Zip) 'apply.log'
try {
    foreach (${'$'}p in ${'$'}Pids.Split(',')) { Wait-Process -Id ([int]${'$'}p) -Timeout 60 -ErrorAction SilentlyContinue }
    Start-Sleep -Milliseconds 500
    ${'$'}tmp = Join-Path ${'$'}env:TEMP ('mess-update-' + [guid]::NewGuid())
    Expand-Archive -LiteralPath ${'$'}Zip -DestinationPath ${'$'}tmp -Force
    ${'$'}src = Join-Path ${'$'}tmp 'Mess'
    if (-not (Test-Path (Join-Path ${'$'}src 'Mess.exe'))) { throw 'unexpected archive layout' }
    foreach (${'$'}d in 'app', 'runtime') {
        robocopy (Join-Path ${'$'}src ${'$'}d) (Join-Path ${'$'}Target ${'$'}d) /MIR /NFL /NDL /NJH /NJS /NP | Out-Null
        if (${'$'}LASTEXITCODE -ge 8) { throw "robocopy ${'$'}d failed with ${'$'}LASTEXITCODE" }
    }
    Copy-Item (Join-Path ${'$'}src 'Mess.exe') (Join-Path ${'$'}Target 'Mess.exe') -Force
    Remove-Item ${'$'}tmp -Recurse -Force
    "${'$'}(Get-Date) updated from ${'$'}Zip" | Out-File ${'$'}log -Append
} catch {
    "${'$'}(Get-Date) update failed: ${'$'}_" | Out-File ${'$'}log -Append
}
Start-Process (Join-Path ${'$'}Target 'Mess.exe')"""
