/*
 * Tests ScreenshotDetector against MediaStoreStandIn. Each test starts observing, then adds rows,
 * sends change notifications or focus events, runs the main looper, and compares the ids that the
 * callback collected (null stands for the unverified signal). Polls are counted from the
 * LegacyScreenshotSignal log lines, so a test can wait for a poll that ends with no callback.
 * settle then gives any late callback half a second before the list is checked. The detector is
 * stopped after every test.
 */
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenshotDetectorTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val ids = mutableListOf<Long?>()
    private var onMainThread = true
    /**
     * onMainThread becomes false for good once any call arrives off the main looper, so one stray
     * call fails the check.
     */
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
        val uri = addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400)
        awaitMain { ids.isNotEmpty() }
        // A second change notification for the reported row.
        activity.contentResolver.notifyChange(uri, null)
        // Two polls have run: the insert's and the repeated notification's. The list must still
        // hold the id once, so a row that was already reported is not reported again.
        awaitPolls(2)
        settle()
        assertEquals(listOf<Long?>(uri.lastPathSegment!!.toLong()), ids)
        assertTrue(onMainThread)
    }

    @Test
    fun onlyAChangeWithNoReadableRowGivesTheUnverifiedSignal() = withSdk(33) {
        detector.startObserving()
        // A change on the whole collection uri names no row, and this test expects it to give the
        // single null id.
        activity.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        awaitMain { ids.size == 1 }
        // Once the debounce has passed, each row's own change reaches the size, name or freshness
        // check, and a rejected row is no signal.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        addImage("Screenshot_small.png", "Pictures/Screenshots/", 400, 300)
        addImage("IMG_1.png", "DCIM/Camera/", 1080, 2400)
        addImage("Screenshot_old.png", "Pictures/Screenshots/", 1080, 2400, ageSeconds = 60)
        // Four polls in total: the bare notification's, plus one for each of the three added rows.
        awaitPolls(4)
        settle()
        // Only the bare notification gives a signal. The small row, the camera row and the
        // 60-second-old row give none.
        assertEquals(listOf<Long?>(null), ids)
    }

    @Test
    fun secondScreenshotWithinTheDebounceIsNotReported() = withSdk(33) {
        detector.startObserving()
        val first = addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400).lastPathSegment!!.toLong()
        awaitMain { ids.isNotEmpty() }
        // The clock has not moved since the first report, so this row falls inside the debounce
        // and must not be reported.
        addImage("Screenshot_2.png", "Pictures/Screenshots/", 1080, 2400)
        awaitPolls(2)
        settle()
        assertEquals(listOf<Long?>(first), ids)
    }

    @Test
    fun stopObservingUnregistersFromTheMediaStore() = withSdk(33) {
        detector.startObserving()
        detector.stopObserving()
        assertTrue(shadowOf(activity.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty())
    }

    @Test
    fun onlyAFocusLossOf100To3000MsPolls() = withSdk(33) {
        // The row is added before observing starts, so its insert notification is missed and only
        // a focus poll can report it.
        val id = addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400).lastPathSegment!!.toLong()
        detector.startObserving()
        // 50 ms is below the 100 ms floor and 4000 ms is above the 3000 ms ceiling, so neither
        // loss may poll.
        for (lossMs in listOf(50L, 4000L)) {
            detector.onFocusChanged(false)
            ShadowSystemClock.advanceBy(Duration.ofMillis(lossMs))
            detector.onFocusChanged(true)
            settle()
            assertEquals(emptyList<Long?>(), ids)
        }
        detector.onFocusChanged(false)
        // 500 ms lies inside the 100 to 3000 ms window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        detector.onFocusChanged(true)
        awaitMain { ids.isNotEmpty() }
        assertEquals(listOf<Long?>(id), ids)
    }

    @Test
    fun fileEventInAScreenshotFolderPollsOnApi32() = withSdk(32) {
        // The folder exists before observing starts, and it holds the file that is written later.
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

    // Waits until n polls have ended: with a screenshot, with the unverified signal, or with none.
    private fun awaitPolls(n: Int) = awaitMain {
        ShadowLog.getLogsForTag("LegacyScreenshotSignal").count {
            it.msg.startsWith("detected screenshot") || it.msg.startsWith("emit unverified") || it.msg.startsWith("no screenshot candidate")
        } >= n
    }
}
