package app.screenshot

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenshotDetectorTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val ids = mutableListOf<Long?>()
    private var onMainThread = true
    private val detector = ScreenshotDetector(activity) { _, screenshotId ->
        onMainThread = onMainThread && Looper.myLooper() == Looper.getMainLooper()
        ids += screenshotId
    }

    @Before
    fun setUp() = startPhone()

    @After
    fun tearDown() = detector.stopObserving()

    @Test
    fun screenSizedScreenshotGivesOneCallbackWithItsIdOnTheMainThread() = withSdk(33) {
        detector.startObserving()
        val id = addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400).lastPathSegment!!.toLong()
        awaitMain { ids.isNotEmpty() }
        settle()
        assertEquals(listOf<Long?>(id), ids)
        assertTrue(onMainThread)
    }

    @Test
    fun rowsFailingSizeNameOrFreshnessGiveOnlyTheUnverifiedSignal() = withSdk(33) {
        addImage("Screenshot_small.png", "Pictures/Screenshots/", 400, 300)
        addImage("IMG_1.png", "DCIM/Camera/", 1080, 2400)
        val stale = addImage("Screenshot_old.png", "Pictures/Screenshots/", 1080, 2400, ageSeconds = 60)
        detector.startObserving()
        // The collection uri scans the fresh rows; the stale row's own uri reaches the freshness
        // check, once the debounce of the first signal has passed.
        activity.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        awaitMain { ids.size == 1 }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        activity.contentResolver.notifyChange(stale, null)
        awaitMain { ids.size == 2 }
        assertEquals(listOf<Long?>(null, null), ids)
    }

    @Test
    fun secondScreenshotWithinTheDebounceIsHeldBackToAnUnverifiedSignal() = withSdk(33) {
        detector.startObserving()
        val first = addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400).lastPathSegment!!.toLong()
        awaitMain { ids.isNotEmpty() }
        addImage("Screenshot_2.png", "Pictures/Screenshots/", 1080, 2400)
        awaitMain { ids.size == 2 }
        assertEquals(listOf(first, null), ids)
    }

    @Test
    fun stopObservingUnregistersFromTheMediaStore() = withSdk(33) {
        detector.startObserving()
        detector.stopObserving()
        assertTrue(shadowOf(activity.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty())
    }

    @Test
    fun onlyAFocusLossOf100To3000MsPolls() = withSdk(33) {
        val id = addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400).lastPathSegment!!.toLong()
        detector.startObserving()
        for (lossMs in listOf(50L, 4000L)) {
            detector.onFocusChanged(false)
            ShadowSystemClock.advanceBy(Duration.ofMillis(lossMs))
            detector.onFocusChanged(true)
            settle()
            assertEquals(emptyList<Long?>(), ids)
        }
        detector.onFocusChanged(false)
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        detector.onFocusChanged(true)
        awaitMain { ids.isNotEmpty() }
        assertEquals(listOf<Long?>(id), ids)
    }

    @Test
    fun fileEventInAScreenshotFolderPollsOnApi32() = withSdk(32) {
        val folder = File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").apply { mkdirs() }
        val id = addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400).lastPathSegment!!.toLong()
        detector.startObserving()
        // Without the change notification, which came before observing, only the file event can poll.
        File(folder, "Screenshot_1.png").writeBytes(byteArrayOf(1))
        awaitMain { ids.isNotEmpty() }
        assertEquals(listOf<Long?>(id), ids)
    }

    @Test
    fun nothingIsObservedOutsideApi29To33() = withSdk(34) {
        detector.startObserving()
        assertTrue(shadowOf(activity.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty())
    }

    // Gives a poll that should not happen time to run and call back.
    private fun settle() = awaitMain(500) { false }
}
