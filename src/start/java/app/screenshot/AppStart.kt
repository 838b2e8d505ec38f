/*
 * Drives MainActivity from start to end, one PNG at a time. For each one it inserts a screenshot
 * row with that PNG's bytes and waits until the app is done. It then prints the log lines that are
 * new since the last image and copies each gallery uri the activity logged into target/start. The
 * printed counter carries the log position from one image to the next.
 */
package app.screenshot

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/**
 * The app's start, run the way a phone would under Robolectric (the host here): an API 33 phone
 * with the 1080x2400 screen of robolectric.properties and the media-store stand-in. Each PNG
 * named in -Dscreenshots (comma separated) is added to the media store as the system screenshot
 * tool would, and the app reacts. Not part of the default test run:
 * mvn test -Dtest=AppStart -Dscreenshots=a.png,b.png
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() = withSdk(33) {
        startPhone()
        // setup() runs create, start and resume, so the detector is already observing when the
        // first row is added.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val outDir = File("target/start").apply { mkdirs() }
        var printed = 0
        // An unset property gives "", which splits into one blank piece that the filter drops, so
        // no image is added. "a.png,,b.png" gives two images with indexes 0 and 1.
        System.getProperty("screenshots").orEmpty().split(',').filter { it.isNotBlank() }.forEachIndexed { index, path ->
            val bytes = File(path).readBytes()
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only the width and height are read into bounds, for the
            // row's size columns. A file that is not an image leaves both at -1.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val date = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
            // The index keeps two names apart when both fall within the same second.
            val uri = addImage("Screenshot_${date}_$index.png", "Pictures/Screenshots/", bounds.outWidth, bounds.outHeight, bytes = bytes)
            println("screenshot $path added as $uri (${bounds.outWidth}x${bounds.outHeight})")
            waitForApp()
            val logs = ShadowLog.getLogs()
            logs.drop(printed).forEach { item ->
                println("${item.tag}: ${item.msg}")
                // The empty default gives "" for every line without the marker, so only save lines
                // go on to the copy step.
                val saved = item.msg.substringAfter("saved to gallery ", "")
                if (item.tag == "MainActivity" && saved.isNotEmpty()) {
                    val copy = File(outDir, "gallery_${saved.substringAfterLast('/')}.png")
                    // The logged text after the marker is a content uri, so the bytes are read
                    // back through the resolver.
                    resolver.openInputStream(Uri.parse(saved))!!.use { input -> copy.writeBytes(input.readBytes()) }
                    println("gallery entry $saved written to ${copy.absolutePath}")
                }
            }
            // Moving printed to the end of the log means the next image prints only its own lines.
            printed = logs.size
            // Time passes on a phone between two screenshots.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        }
        // Pausing runs onPause, which stops the detector observing.
        controller.pause()
    }

    // The app is done when each detected screenshot has an outcome and the log has been quiet for 2 s.
    private fun waitForApp() {
        // size starts at -1, so the first check always counts as a change and starts the quiet
        // timer.
        var size = -1
        var quietSince = 0L
        awaitMain(60_000) {
            val logs = ShadowLog.getLogsForTag("MainActivity")
            val detected = logs.count { it.msg.startsWith("screenshot detected") }
            val outcomes = logs.count { it.msg.startsWith("saved to gallery") || it.msg.startsWith("no new") || it.type == Log.ERROR }
            if (ShadowLog.getLogs().size != size) {
                size = ShadowLog.getLogs().size
                quietSince = System.currentTimeMillis()
            }
            // Equal counts alone hold from the start, since both are 0 before detection. The quiet
            // period gives a detection time to be logged before the counts are trusted.
            detected == outcomes && System.currentTimeMillis() - quietSince > 2_000
        }
    }
}
