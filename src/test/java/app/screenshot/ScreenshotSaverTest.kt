/*
 * Tests ScreenshotSaver against MediaStoreStandIn with rows that hold real PNGs. It covers which
 * screenshot the saver takes as newest and as next to brand, the branded PNG in the cache, the
 * cleanup of earlier branded files, and copying a file into DCIM/Camera with its naming. brand and
 * save turn the saver's callbacks into return values by running the main looper until a callback
 * arrives. startPhone resets the static lastScreenshotId before each test.
 */
package app.screenshot

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotSaverTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val saver = ScreenshotSaver(activity)
    private val blue = Color.rgb(30, 60, 220)
    private val red = Color.rgb(200, 40, 40)
    private val green = Color.rgb(40, 160, 60)

    @Before
    fun setUp() = startPhone()

    @Test
    fun latestScreenshotTimeIsTheNewestScreenshotIdOrNull() {
        assertNull(saver.getLatestScreenshotTime())
        addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400, ageSeconds = 30)
        val newest = screenshot(red)
        addImage("IMG_2.png", "DCIM/Camera/", 1080, 2400)
        assertEquals(newest, saver.getLatestScreenshotTime())
    }

    @Test
    fun brandedCopyIsAPngWithTheGivenTopStripOverTheScreenshot() {
        val path = brand(screenshot(red))!!
        assertEquals(File(activity.cacheDir, "screenshot_branding"), File(path).parentFile)
        assertTrue(path.endsWith(".png"))
        val image = BitmapFactory.decodeFile(path)
        // (5, 10) lies inside the strip's 72 rows, and (540, 1200) is the centre of the
        // screenshot, still red.
        assertEquals(blue, image.getPixel(5, 10))
        assertEquals(red, image.getPixel(540, 1200))
    }

    @Test
    fun noScreenshotNewerThanThePreviousOneGivesANullPath() {
        screenshot(red)
        // Called for its side effect: it sets the baseline at the only screenshot, so with a null
        // id there is nothing newer to brand.
        saver.getLatestScreenshotTime()
        assertNull(brand(null))
    }

    @Test
    fun explicitIdNewerThanThePreviousIsTakenAndOnlyOnce() {
        screenshot(red)
        saver.getLatestScreenshotTime()
        val wanted = screenshot(green)
        screenshot(red)
        // The green row is taken by its id even though a red row is newer. Asking for it a second
        // time gives null, because that id is no longer newer than the last one taken.
        assertEquals(green, BitmapFactory.decodeFile(brand(wanted)).getPixel(540, 1200))
        assertNull(brand(wanted))
    }

    @Test
    fun deskModeLooksBackOnly90Seconds() {
        addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400, ageSeconds = 120, bytes = pngBytes(1080, 2400, red))
        // With no baseline set, a screenshot 120 seconds old still lies outside the 90-second
        // look-back.
        assertNull(brand(null, isDesk = true))
    }

    @Test
    fun brandingKeepsTheTenNewestEarlierFiles() {
        val dir = File(activity.cacheDir, "screenshot_branding").apply { mkdirs() }
        val now = System.currentTimeMillis()
        (0 until 12).forEach { File(dir, "old_$it.png").apply { writeBytes(byteArrayOf(1)) }.setLastModified(now - (12 - it) * 60_000L) }
        brand(screenshot(red))
        val left = dir.list()!!.toSet()
        assertEquals((2 until 12).map { "old_$it.png" }.toSet(), left.filter { it.startsWith("old_") }.toSet())
        // The ten newest old files plus the new branded copy make 11 files.
        assertEquals(11, left.size)
    }

    @Test
    fun saveImageCopiesTheFileIntoDcimCameraOrFails() {
        val file = File(activity.cacheDir, "shot.png").apply { writeBytes(pngBytes(20, 30, green)) }
        val saved = save(file.path, null)
        // Without withSdk the result is a content uri under the images collection. Before Q (see
        // withSdk(28) below) it is a file path.
        assertTrue(saved.first!!.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertEquals(green, galleryImage()!!.getPixel(10, 10))
        // A blank path and a missing file both fail with the same save_failed code.
        assertEquals("save_failed", save(" ", null).second)
        assertEquals("save_failed", save(File(activity.cacheDir, "missing.png").path, null).second)
    }

    @Test
    fun savedNameKeepsAGivenExtensionElseTakesTheSources() {
        val file = File(activity.cacheDir, "a.JPG").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        save(file.path, "photo")
        save(file.path, "card.png")
        save(file.path, " ")
        val names = activity.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, "${MediaStore.Images.Media._ID}",
        )!!.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }
        // The query sorts by _ID, so the names come in save order. "photo" gets .jpg, taken from
        // the source's .JPG in lower case, and "card.png" keeps its own extension.
        assertEquals(listOf("photo.jpg", "card.png"), names.take(2))
        // The blank name falls back to img_share_, digits and the source's extension.
        assertTrue(names[2], names[2].matches(Regex("img_share_\\d+\\.jpg")))
    }

    @Test
    fun beforeAndroidQTheCopyGoesToThePublicDcimCameraFolder() = withSdk(28) {
        val file = File(activity.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        val saved = File(save(file.path, "copy.png").first!!)
        // On API 28 the copy is a plain file in the public DCIM/Camera folder and holds the same
        // bytes.
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/copy.png"), saved)
        assertEquals(listOf<Byte>(7, 8, 9), saved.readBytes().toList())
    }

    private fun screenshot(color: Int): Long {
        return addImage("Screenshot_${System.nanoTime()}.png", "Pictures/Screenshots/", 1080, 2400, bytes = pngBytes(1080, 2400, color))
            .lastPathSegment!!.toLong()
    }

    // The branded path that saveBrandedScreenshot hands to onSuccess, with a blue 1080x72 top strip.
    private fun brand(screenshotId: Long?, isDesk: Boolean = false): String? {
        val results = mutableListOf<String?>()
        // The error callback throws, so a failure ends the test at once instead of running out the
        // awaitMain time. single() also fails if the saver reports more than once.
        saver.saveBrandedScreenshot(System.currentTimeMillis(), screenshotId, null, null, pngBytes(1080, 72, blue), isDesk, { results += it }) { code, message, error ->
            throw AssertionError("$code: $message", error)
        }
        awaitMain { results.isNotEmpty() }
        return results.single()
    }

    // The saved uri or path, or the error code.
    private fun save(path: String?, fileName: String?): Pair<String?, String?> {
        var result: Pair<String?, String?>? = null
        saver.saveImage(path, fileName, { result = it to null }) { code, _, _ -> result = null to code }
        awaitMain { result != null }
        return result!!
    }
}
