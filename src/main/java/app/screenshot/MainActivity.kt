/*
 * Connects a screenshot detector to a saver. The detector is started in onResume and stopped in
 * onPause, and it gets focus changes. It calls back with a time and a screenshot id, which may be
 * null. The saver turns that into a branded copy and passes its path to saveToGallery, which asks
 * the saver to store it in the gallery. Failures from both steps go to logError.
 * getLatestScreenshotTime runs in onCreate, before the detector exists, so the baseline is set
 * before any detection.
 */
package app.screenshot

import android.app.Activity
import android.os.Bundle
import android.util.Log

class MainActivity : Activity() {
    private lateinit var saver: ScreenshotSaver
    private lateinit var detector: ScreenshotDetector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        saver = ScreenshotSaver(this)
        // The baseline records the newest screenshot already there, so only later ones are branded.
        Log.i(TAG, "baseline screenshot id=${saver.getLatestScreenshotTime()}")
        detector = ScreenshotDetector(this) { timestampMs, screenshotId ->
            Log.i(TAG, "screenshot detected at $timestampMs, id=$screenshotId")
            // The fifth argument is the strip image, which the saver tests fill and which is null
            // here. The false turns off the desk mode that ScreenshotSaverTest uses for its
            // 90-second look-back.
            saver.saveBrandedScreenshot(timestampMs, screenshotId, null, null, null, false, ::saveToGallery, ::logError)
        }
    }

    override fun onResume() {
        super.onResume()
        detector.startObserving()
    }

    override fun onPause() {
        super.onPause()
        detector.stopObserving()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        detector.onFocusChanged(hasFocus)
    }

    private fun saveToGallery(brandedPath: String?) {
        // A null path means no new screenshot came, so there is nothing to save.
        if (brandedPath == null) {
            Log.i(TAG, "no new screenshot to brand")
            return
        }
        Log.i(TAG, "branded copy $brandedPath")
        // A null file name leaves the naming to the saver, and ScreenshotSaverTest expects an
        // img_share_ name with the source's extension in that case.
        saver.saveImage(brandedPath, null, { saved -> Log.i(TAG, "saved to gallery $saved") }, ::logError)
    }

    private fun logError(code: String, message: String, error: Throwable?) {
        Log.e(TAG, "$code: $message", error)
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
