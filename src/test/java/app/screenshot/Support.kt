/*
 * Shared fixtures for the Robolectric tests and the start run: a fresh phone state, a temporary
 * SDK level, rows inserted as another app would, solid-colour PNG bytes, a loop that drives the
 * main looper, and a reader for the newest gallery copy. The row and gallery helpers go through
 * the application's content resolver, so startPhone's provider registration has to come before
 * them.
 */
package app.screenshot

import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import mediastore.MediaStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.time.Duration

// The phone each test starts from: the media-store stand-in, a clock past boot (so the
// detector's debounce is open) and no screenshot handed out yet.
fun startPhone() {
    // Registered under "media", the authority of MediaStore uris, so the resolver sends those uris
    // to MediaStoreStandIn.
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    // The private static field is set by its name through reflection, so renaming it in
    // ScreenshotSaver breaks every test that calls this.
    ReflectionHelpers.setStaticField(ScreenshotSaver::class.java, "lastScreenshotId", -1L)
}

fun withSdk(sdk: Int, block: () -> Unit) {
    val saved = Build.VERSION.SDK_INT
    // The finally restores the level even when an assertion throws, so the next test sees the
    // runner's own level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    try {
        block()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", saved)
    }
}

// Adds a row as another app would, dated ageSeconds ago; with bytes, they become its file.
fun addImage(name: String, relativePath: String, width: Int, height: Int, ageSeconds: Long = 0, bytes: ByteArray? = null): Uri {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
        put(MediaStore.Images.Media.WIDTH, width)
        put(MediaStore.Images.Media.HEIGHT, height)
        // DATE_ADDED is in seconds, so ageSeconds = 60 dates the row one minute before the current
        // second.
        put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - ageSeconds)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    // The insert has already named the row's file, and openOutputStream writes the bytes into it.
    bytes?.let { data -> resolver.openOutputStream(uri)!!.use { it.write(data) } }
    return uri
}

fun pngBytes(width: Int, height: Int, color: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

// Runs the main looper, where the app's callbacks arrive, until done() or the time is up.
fun awaitMain(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // done is checked before each idle, so a condition that already holds runs nothing. On timeout
    // the loop just ends, and the caller's assertion reports the failure.
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives work on other threads time to post back to the main looper between
        // idles.
        Thread.sleep(20)
    }
}

// The newest finished gallery copy (DCIM/Camera) in the media store, decoded, or null.
fun galleryImage(): Bitmap? {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val id = resolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Images.Media._ID),
        "${MediaStore.Images.Media.RELATIVE_PATH} = ? AND ${MediaStore.Images.Media.IS_PENDING} = 0",
        arrayOf("DCIM/Camera"),
        "${MediaStore.Images.Media._ID} DESC",
    )!!.use { if (it.moveToFirst()) it.getLong(0) else return null }
    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    return resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
}
