/*
 * Runs the whole flow: a resumed MainActivity sees a full-screen red screenshot row and must leave
 * a copy in DCIM/Camera, which the test finds by polling the main looper. The copy keeps the
 * 2400-pixel height and the red centre. The pixel at (5, 5) must differ from red, which shows
 * something was drawn over the top corner.
 */
package app.screenshot

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Before
    fun setUp() = startPhone()

    @Test
    fun resumedActivityTurnsAScreenshotIntoABrandedGalleryCopy() = withSdk(33) {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val red = Color.rgb(200, 40, 40)
        addImage("Screenshot_1.png", "Pictures/Screenshots/", 1080, 2400, bytes = pngBytes(1080, 2400, red))
        var gallery: Bitmap? = null
        awaitMain {
            gallery = galleryImage()
            gallery != null
        }
        controller.pause()
        val image = gallery!!
        assertEquals(2400, image.height)
        assertEquals(red, image.getPixel(540, 1200))
        assertNotEquals(red, image.getPixel(5, 5))
    }

}
