/*
 * Finds the newest screenshot in the device's MediaStore image collection, paints a branded strip
 * over its top edge, and writes the result as a PNG into the app cache. It also copies an existing
 * image file into the public DCIM/Camera folder. For branding, saveBrandedScreenshot first gets a
 * status-bar-sized bitmap, either decoded from supplied PNG bytes or copied from the activity
 * window. A worker thread then runs pollScreenshot to wait for the new MediaStore row,
 * createBrandedFile draws the strip and an icon-plus-label watermark, and the callbacks are posted
 * back to the UI thread. All instances share lastScreenshotId, which each successful lookup
 * advances so that later polls accept only newer rows; calling getLatestScreenshotTime before a
 * capture sets that baseline.
 */
package app.screenshot

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.TypedValue
import android.view.PixelCopy
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.MimeTypeMap
import io.flutter.FlutterInjector
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import yangjibao.app.R

/**
 * Holds only the activity, which supplies the content resolver, window, resources and package
 * manager. Early validation errors reach the callbacks synchronously on the calling thread, while
 * results from worker threads are posted with runOnUiThread.
 */
class ScreenshotSaver(private val activity: Activity) {

    /**
     * One MediaStore image row: its _ID, the content Uri built from that ID, and DATE_ADDED in
     * epoch seconds, which isRecentEntry compares against the capture time.
     */
    private data class ScreenshotEntry(
        val id: Long,
        val uri: Uri,
        val dateAddedSeconds: Long
    )

    /**
     * Returns the _ID of the newest screenshot row, not a timestamp. It tries rows added in the
     * last 60 seconds and otherwise takes the newest screenshot of any age. A found ID also
     * becomes the shared baseline, so a later pollScreenshot skips this screenshot and waits for a
     * newer one. It queries MediaStore on the calling thread.
     */
    fun getLatestScreenshotTime(): Long? {
        val entry = queryLatestScreenshot(nowSeconds() - 60)
            ?: queryLatestScreenshot(null)
        if (entry != null) {
            lastScreenshotId = entry.id
            return entry.id
        }
        return null
    }

    /**
     * sinceTimeMs is in epoch milliseconds, with the current time used when it is null, and sets
     * the DATE_ADDED lower bound for the search. A positive screenshotId is looked up directly
     * first. onSuccess gets the processed PNG path, or null when no newer screenshot turned up;
     * onError gets a code, a message and the cause.
     */
    fun saveBrandedScreenshot(
        sinceTimeMs: Long?,
        screenshotId: Long?,
        entry: String?,
        isDark: Boolean?,
        screenshotPngBytes: ByteArray?,
        isDesk: Boolean,
        onSuccess: (String?) -> Unit,
        onError: (String, String, Throwable?) -> Unit
    ) {
        // Runs once the top-region bitmap is known, which may happen on the UI thread. The polling
        // and image work move to a new thread because pollScreenshot can sleep for about six
        // seconds. This closure owns topRegion and recycles it on each exit path.
        fun finalizeWithTopRegion(topRegion: Bitmap?) {
            if (topRegion == null) {
                onError("capture_failed", "顶部区域截图失败", null)
                return
            }
            Thread {
                try {
                    // Blocks this worker thread. Null means no newer screenshot row was found, and
                    // that is reported as success with a null path rather than as an error.
                    val target = pollScreenshot(sinceTimeMs, screenshotId, isDesk)
                    if (target == null) {
                        topRegion.recycle()
                        activity.runOnUiThread { onSuccess(null) }
                        return@Thread
                    }
                    val sourceBitmap = loadBitmapFromUri(target.uri)
                        ?: throw IllegalStateException("系统截图读取失败")
                    // The finally recycles the decoded screenshot whether or not composing and
                    // writing the PNG throws, because the output file no longer needs it.
                    val file = try {
                        createBrandedFile(sourceBitmap, entry, isDark, topRegion)
                    } finally {
                        sourceBitmap.recycle()
                    }
                    topRegion.recycle()
                    activity.runOnUiThread { onSuccess(file.absolutePath) }
                } catch (e: Throwable) {
                    // Avoids recycling twice when the exception came after topRegion had already
                    // been freed.
                    if (!topRegion.isRecycled) {
                        topRegion.recycle()
                    }
                    activity.runOnUiThread {
                        onError("process_failed", e.message ?: "截图处理失败", e)
                    }
                }
            }.start()
        }

        // Bytes that decode to a bitmap take precedence over a live window capture. Null, empty or
        // undecodable bytes fall through to captureTopRegion.
        val suppliedTopRegion = decodeBytes(screenshotPngBytes)
        if (suppliedTopRegion != null) {
            finalizeWithTopRegion(suppliedTopRegion)
            return
        }
        captureTopRegion { topRegionBitmap ->
            finalizeWithTopRegion(topRegionBitmap)
        }
    }

    /**
     * Copies the file at path into the shared gallery on a worker thread. onSuccess gets a content
     * Uri string on API 29 and above, or an absolute file path below it.
     */
    fun saveImage(
        path: String?,
        fileName: String?,
        onSuccess: (String?) -> Unit,
        onError: (String, String, Throwable?) -> Unit
    ) {
        // A null or blank path is rejected on the caller's thread before any thread is started.
        if (path.isNullOrBlank()) {
            onError("save_failed", "图片路径为空", null)
            return
        }
        Thread {
            try {
                val saved = saveFile(path, fileName)
                activity.runOnUiThread { onSuccess(saved) }
            } catch (e: Throwable) {
                activity.runOnUiThread {
                    onError("save_failed", e.message ?: "图片保存失败", e)
                }
            }
        }.start()
    }

    /**
     * Waits up to 6000 ms for a screenshot row newer than the shared baseline, checking every 120
     * ms, and then runs looser fallback queries. DATE_ADDED has one-second resolution, so
     * sinceTimeMs is floored to seconds and each query reaches back from it: 5 s in the loop, 2 s
     * for the recent check, then 8 s and 90 s in the fallbacks. Every entry returned becomes the
     * new lastScreenshotId.
     */
    private fun pollScreenshot(sinceTimeMs: Long?, screenshotId: Long?, isDesk: Boolean): ScreenshotEntry? {
        // Read once, so that writes made during this call or by other threads don't move the bar
        // this call compares against.
        val previousId = lastScreenshotId
        // For example, 12345 ms becomes 12 s.
        val sinceDateSeconds = (sinceTimeMs ?: System.currentTimeMillis()) / 1000L
        val explicitId = screenshotId?.takeIf { it > 0L }
        // An explicit ID at or below the baseline names a screenshot already handed out, so the
        // call returns null at once instead of polling. For example, baseline 40 with screenshotId
        // 38 gives null.
        if (explicitId != null && previousId > 0L && explicitId <= previousId) {
            return null
        }
        val timeoutAt = System.currentTimeMillis() + 6000L
        // With no baseline yet, any screenshot row in the window is accepted, because there is no
        // ID to compare against.
        if (previousId <= 0L) {
            // 首次截图：轮询等待新截图，超时后再补扫一次。
            while (System.currentTimeMillis() <= timeoutAt) {
                // The explicit ID is retried on each pass because, when polling starts, its row
                // may not exist yet or may not pass the name test yet.
                explicitId?.let { id ->
                    queryScreenshotById(id)?.let { entry ->
                        lastScreenshotId = entry.id
                        return entry
                    }
                }
                val newEntry = queryLatestScreenshot(sinceDateSeconds - 5)
                if (newEntry != null) {
                    lastScreenshotId = newEntry.id
                    return newEntry
                }
                Thread.sleep(120L)
            }
            // The desk case looks back 90 seconds and gives up if nothing matches. The other case
            // accepts the newest screenshot of any age.
            if (isDesk) {
                val entry = queryLatestScreenshot(sinceDateSeconds - 90)
                if (entry != null) {
                    lastScreenshotId = entry.id
                    return entry
                }
                return null
            }
            val latestEntry = queryLatestScreenshot(null)
            if (latestEntry != null) {
                lastScreenshotId = latestEntry.id
            }
            return latestEntry
        }
        // With a baseline, a candidate must have an ID above it, so the loop never returns a
        // screenshot that was handed out earlier.
        while (System.currentTimeMillis() <= timeoutAt) {
            explicitId?.let { id ->
                queryScreenshotById(id)?.let { entry ->
                    lastScreenshotId = entry.id
                    return entry
                }
            }
            // sinceId makes the query skip rows at or below the baseline. This finds the newest
            // qualifying screenshot added after the baseline, even when an older screenshot has a
            // later DATE_ADDED.
            val newEntry = queryLatestScreenshot(sinceDateSeconds - 5, sinceId = previousId)
            if (newEntry != null) {
                lastScreenshotId = newEntry.id
                return newEntry
            }
            // This query has no ID filter, so it yields only the single newest screenshot from 2 s
            // before sinceTimeMs. That row is accepted only when its date is within 8 s of
            // sinceTimeMs and its ID is above the baseline.
            val takenEntry = queryLatestScreenshot(sinceDateSeconds - 2)
            if (takenEntry != null && isRecentEntry(takenEntry, sinceTimeMs) && takenEntry.id > previousId) {
                lastScreenshotId = takenEntry.id
                return takenEntry
            }
            Thread.sleep(120L)
        }
        // After the timeout, the window widens to 8 s and then to all rows. Either result is
        // accepted only if its ID is above the baseline.
        var fallbackEntry = queryLatestScreenshot(sinceDateSeconds - 8)
        if (fallbackEntry == null) {
            fallbackEntry = queryLatestScreenshot(null)
        }
        if (fallbackEntry != null && fallbackEntry.id > previousId) {
            lastScreenshotId = fallbackEntry.id
            return fallbackEntry
        }
        // The desk case gets one more 90-second look back, which still needs an ID above the
        // baseline.
        if (isDesk) {
            fallbackEntry = queryLatestScreenshot(sinceDateSeconds - 90)
            if (fallbackEntry != null && (previousId <= 0L || fallbackEntry.id > previousId)) {
                lastScreenshotId = fallbackEntry.id
                return fallbackEntry
            }
        }
        return null
    }

    /**
     * True when the entry's DATE_ADDED lies within 8 seconds either side of sinceTimeMs in
     * seconds. For example, 100500 ms gives 100 and accepts dates 92 to 108. A null sinceTimeMs
     * never matches.
     */
    private fun isRecentEntry(entry: ScreenshotEntry, sinceTimeMs: Long?): Boolean {
        if (sinceTimeMs == null) return false
        val windowSeconds = 8L
        val sinceSeconds = sinceTimeMs / 1000L
        return abs(entry.dateAddedSeconds - sinceSeconds) <= windowSeconds
    }

    /**
     * Returns the first row that passes isScreenshotName, scanning newest DATE_ADDED first with
     * the higher _ID breaking ties. sinceDateSeconds, when given, keeps rows dated at or after it
     * in the query itself. A positive sinceId skips rows with an ID at or below it as the cursor
     * is read. Returns null when there is no cursor or no match.
     */
    private fun queryLatestScreenshot(sinceDateSeconds: Long?, sinceId: Long = -1L): ScreenshotEntry? {
        val resolver = activity.contentResolver
        // RELATIVE_PATH exists from API 29; older releases expose the absolute path in DATA
        // instead. Either is used only for name matching.
        val hasRelativePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val projection = buildList<String> {
            add(MediaStore.Images.Media._ID)
            add(MediaStore.Images.Media.DISPLAY_NAME)
            add(MediaStore.Images.Media.DATE_ADDED)
            if (hasRelativePath) {
                add(MediaStore.Images.Media.RELATIVE_PATH)
            } else {
                add(MediaStore.Images.Media.DATA)
            }
        }.toTypedArray()
        val selection = if (sinceDateSeconds != null) {
            "${MediaStore.Images.Media.DATE_ADDED} >= ?"
        } else {
            null
        }
        val selectionArgs = if (sinceDateSeconds != null) {
            // The bound is passed as a selection argument, not spliced into the selection text.
            arrayOf(sinceDateSeconds.toString())
        } else {
            null
        }
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC"
        resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            // The non-throwing lookup returns -1 for a missing path column, and then matching uses
            // the display name alone.
            val pathIndex = cursor.getColumnIndex(
                if (hasRelativePath) MediaStore.Images.Media.RELATIVE_PATH else MediaStore.Images.Media.DATA
            )
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameIndex) ?: ""
                val path = if (pathIndex >= 0) cursor.getString(pathIndex) ?: "" else ""
                val entryId = cursor.getLong(idIndex)
                val entryDate = cursor.getLong(dateIndex)
                if (sinceId > 0L && entryId <= sinceId) {
                    continue
                }
                if (isScreenshotName(name, path)) {
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        entryId
                    )
                    return ScreenshotEntry(entryId, uri, entryDate)
                }
            }
        }
        return null
    }

    /**
     * Looks up one row by _ID and returns it only if it also passes the screenshot name test. A
     * non-positive ID, a missing row or a non-screenshot row gives null.
     */
    private fun queryScreenshotById(screenshotId: Long): ScreenshotEntry? {
        if (screenshotId <= 0L) {
            return null
        }
        val resolver = activity.contentResolver
        val hasRelativePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val projection = buildList<String> {
            add(MediaStore.Images.Media._ID)
            add(MediaStore.Images.Media.DISPLAY_NAME)
            add(MediaStore.Images.Media.DATE_ADDED)
            if (hasRelativePath) {
                add(MediaStore.Images.Media.RELATIVE_PATH)
            } else {
                add(MediaStore.Images.Media.DATA)
            }
        }.toTypedArray()
        val selection = "${MediaStore.Images.Media._ID} = ?"
        val selectionArgs = arrayOf(screenshotId.toString())
        resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                val pathIndex = cursor.getColumnIndex(
                    if (hasRelativePath) MediaStore.Images.Media.RELATIVE_PATH else MediaStore.Images.Media.DATA
                )
                val name = cursor.getString(nameIndex) ?: ""
                val path = if (pathIndex >= 0) cursor.getString(pathIndex) ?: "" else ""
                if (isScreenshotName(name, path)) {
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        screenshotId
                    )
                    val date = cursor.getLong(dateIndex)
                    return ScreenshotEntry(screenshotId, uri, date)
                }
            }
        }
        return null
    }

    /**
     * Lower-cases the display name and path together using the root locale, so the device language
     * can't change the casing, then checks for any keyword as a substring. For example, name
     * IMG_1.png with path Pictures/Screenshots/ matches.
     */
    private fun isScreenshotName(name: String, path: String): Boolean {
        val lower = "${name} ${path}".lowercase(Locale.ROOT)
        val keywords = listOf(
            "screenshot",
            "screenshots",
            "screen_capture",
            "screen-capture",
            "screen shot",
            "screen_shot",
            "截屏",
            "截图",
            "截圖"
        )
        return keywords.any { lower.contains(it) }
    }

    /**
     * Decodes the full image at its stored size. Returns null when the provider gives no stream or
     * the data can't be decoded.
     */
    private fun loadBitmapFromUri(uri: Uri): Bitmap? {
        return activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }

    /**
     * Hands onDone a bitmap of the window's top band, as wide as the decor view or the display and
     * as tall as the status bar; a zero size gives null. Before API 26 it draws the decor view
     * directly. From API 26 it uses PixelCopy on its own HandlerThread and falls back to drawing
     * if that fails. Apart from the null case, onDone always gets a bitmap, at worst a solid fill.
     */
    private fun captureTopRegion(onDone: (Bitmap?) -> Unit) {
        val totalHeight = getStatusBarHeight()
        val width = getScreenWidth()
        if (totalHeight <= 0 || width <= 0) {
            onDone(null)
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val bitmap = captureWindow(width, totalHeight)
            onDone(bitmap ?: createSolidBitmap(width, totalHeight))
            return
        }
        // PixelCopy writes into this preallocated bitmap, whose size matches the source rect.
        val bitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888)
        val handlerThread = HandlerThread("status-bar-pixel-copy")
        handlerThread.start()
        // Built before the request so the callback and the catch share one fallback, which frees
        // this bitmap before drawing a replacement.
        val fallback = CaptureFallback(bitmap, this, width, totalHeight)
        try {
            PixelCopy.request(
                activity.window,
                Rect(0, 0, width, totalHeight),
                bitmap,
                { result ->
                    val finalBitmap = if (result == PixelCopy.SUCCESS) {
                        bitmap
                    } else {
                        null
                    }
                    // The handler thread serves this single callback and is stopped once it has
                    // run. A failed copy falls back on the UI thread, as the fallback draws the
                    // decor view.
                    handlerThread.quitSafely()
                    activity.runOnUiThread { onDone(finalBitmap ?: fallback()) }
                },
                Handler(handlerThread.looper)
            )
        } catch (_: Throwable) {
            handlerThread.quitSafely()
            // Reached when the request call itself throws. onDone then runs synchronously on the
            // calling thread.
            onDone(fallback())
        }
    }

    /**
     * Throws when the source file is missing. The resolved display name also picks the MIME type,
     * so photo.jpg is saved as image/jpeg.
     */
    private fun saveFile(path: String, fileName: String?): String {
        val source = File(path)
        if (!source.exists()) {
            throw IllegalArgumentException("待保存图片不存在")
        }
        val displayName = resolveFileName(source, fileName)
        val mimeType = getMimeType(displayName)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveViaMediaStore(source, displayName, mimeType)
        } else {
            saveToCameraDir(source, displayName, mimeType)
        }
    }

    /**
     * Inserts a pending row under DCIM/Camera, streams the bytes into it, then clears IS_PENDING
     * so the gallery shows the finished image. Any failure after the insert deletes the row and
     * rethrows. DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds.
     */
    private fun saveViaMediaStore(source: File, displayName: String, mimeType: String): String {
        val dateTakenMillis = System.currentTimeMillis()
        val resolver = activity.contentResolver
        val relativePath = Environment.DIRECTORY_DCIM + File.separator + "Camera"
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
            put(MediaStore.Images.Media.DATE_TAKEN, dateTakenMillis)
            val dateTakenSeconds = dateTakenMillis / 1000
            put(MediaStore.Images.Media.DATE_ADDED, dateTakenSeconds)
            put(MediaStore.Images.Media.DATE_MODIFIED, dateTakenSeconds)
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            ?: error("图片入库失败")
        try {
            // A null output stream throws through error() and takes the same delete path.
            resolver.openOutputStream(uri)?.use { output ->
                source.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: error("图片写入失败")
            val updateValues = ContentValues().apply {
                put(MediaStore.Images.Media.IS_PENDING, 0)
            }
            resolver.update(uri, updateValues, null, null)
        } catch (error: Throwable) {
            resolver.delete(uri, null, null)
            throw error
        }
        return uri.toString()
    }

    /**
     * Used below API 29. Copies the file straight into the public DCIM/Camera folder, replacing
     * any file of the same name, then asks the media scanner to index it. Returns an absolute file
     * path, not a content Uri.
     */
    private fun saveToCameraDir(source: File, displayName: String, mimeType: String): String {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            "Camera"
        )
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val target = File(dir, displayName)
        source.copyTo(target, overwrite = true)
        MediaScannerConnection.scanFile(
            activity,
            arrayOf(target.absolutePath),
            arrayOf(mimeType),
            null
        )
        return target.absolutePath
    }

    /**
     * A trimmed name that contains a dot is used as given. Otherwise the name, or a timestamped
     * default, gets the source file's lower-cased extension. For example, share with source a.JPG
     * gives share.jpg, while a null name with source a gives img_share_ plus the current
     * milliseconds.
     */
    private fun resolveFileName(source: File, fileName: String?): String {
        val trimmed = fileName?.trim().orEmpty()
        if (trimmed.isNotEmpty() && trimmed.contains('.')) {
            return trimmed
        }
        val baseName = if (trimmed.isNotEmpty()) {
            trimmed
        } else {
            "img_share_${System.currentTimeMillis()}"
        }
        val ext = source.extension.lowercase(Locale.ROOT)
        return if (ext.isNotEmpty()) {
            "$baseName.$ext"
        } else {
            baseName
        }
    }

    /**
     * Copies the screenshot into a new ARGB bitmap, paints the strip over its top, draws the
     * watermark inside that strip, and writes a PNG at full quality to the cache. The caller keeps
     * ownership of both input bitmaps; only the bitmaps made here are recycled.
     */
    private fun createBrandedFile(
        baseBitmap: Bitmap,
        entry: String?,
        isDark: Boolean?,
        topRegionBitmap: Bitmap
    ): File {
        val output = Bitmap.createBitmap(baseBitmap.width, baseBitmap.height, Bitmap.Config.ARGB_8888)
        val bodyCanvas = Canvas(output)
        bodyCanvas.drawBitmap(baseBitmap, 0f, 0f, null)
        // Scales the captured region to the screenshot's width while keeping its aspect ratio. For
        // example, a 1080x96 region on a 1440-wide screenshot gives 96 * 1440 / 1080 = 128. The
        // floor of 1 keeps createBitmap from getting a zero height.
        val topHeight = (topRegionBitmap.height * (baseBitmap.width.toFloat() / topRegionBitmap.width))
            .roundToInt()
            .coerceAtLeast(1)
        val scaledTopRegion = if (topRegionBitmap.width == baseBitmap.width && topRegionBitmap.height == topHeight) {
            topRegionBitmap
        } else {
            Bitmap.createScaledBitmap(topRegionBitmap, baseBitmap.width, topHeight, true)
        }
        // The strip is first filled with a color sampled from the screenshot just below it, so
        // transparent pixels in the captured region show that color instead of the screenshot's
        // own top.
        val topStrip = composeTopStrip(baseBitmap, scaledTopRegion, topHeight)
        bodyCanvas.drawBitmap(topStrip, 0f, 0f, null)
        drawWatermark(bodyCanvas, topHeight, baseBitmap.width, entry, isDark)
        if (!topStrip.isRecycled) {
            topStrip.recycle()
        }
        // An identity check, so only a bitmap created here by createScaledBitmap is recycled and
        // never the caller's topRegionBitmap.
        if (scaledTopRegion !== topRegionBitmap && !scaledTopRegion.isRecycled) {
            scaledTopRegion.recycle()
        }
        val outputDir = File(activity.cacheDir, "screenshot_branding")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        // Pruning runs before the new file is written, so 11 files can remain afterwards: the 10
        // newest kept plus this one.
        pruneOldFiles(outputDir)
        val outputFile = File(outputDir, "processed_${System.currentTimeMillis()}.png")
        FileOutputStream(outputFile).use { stream ->
            output.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        output.recycle()
        return outputFile
    }

    private fun composeTopStrip(baseBitmap: Bitmap, topRegionBitmap: Bitmap, topHeight: Int): Bitmap {
        val width = baseBitmap.width
        val output = Bitmap.createBitmap(width, topHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val background = sampleStripColor(baseBitmap, topHeight)
        canvas.drawColor(background)
        canvas.drawBitmap(topRegionBitmap, 0f, 0f, null)
        return output
    }

    /**
     * Samples the row just below the strip, or the last row when the screenshot is no taller than
     * the strip. For example, height 2400 with topHeight 128 samples row 128. Falls back to the
     * status bar color when every sampled pixel is fully transparent.
     */
    private fun sampleStripColor(baseBitmap: Bitmap, topHeight: Int): Int {
        val sampleY = if (baseBitmap.height <= 0) {
            0
        } else if (baseBitmap.height > topHeight) {
            topHeight.coerceAtMost(baseBitmap.height - 1)
        } else {
            baseBitmap.height - 1
        }
        return averageColorAt(baseBitmap, sampleY) ?: getStatusBarColor()
    }

    /**
     * Averages each ARGB channel over five points on one row, at 1/8, 1/4, 1/2, 3/4 and 7/8 of the
     * width, skipping fully transparent pixels. Integer division truncates, so reds of 200, 200
     * and 201 average to 200. Returns null for an empty bitmap or when all five samples are
     * transparent.
     */
    private fun averageColorAt(baseBitmap: Bitmap, y: Int): Int? {
        if (baseBitmap.width <= 0 || baseBitmap.height <= 0) return null
        val safeY = y.coerceIn(0, baseBitmap.height - 1)
        val sampleXs = intArrayOf(
            baseBitmap.width / 8,
            baseBitmap.width / 4,
            baseBitmap.width / 2,
            baseBitmap.width * 3 / 4,
            baseBitmap.width * 7 / 8
        )
        var alphaSum = 0L
        var redSum = 0L
        var greenSum = 0L
        var blueSum = 0L
        var sampleCount = 0
        for (x in sampleXs) {
            val safeX = x.coerceIn(0, baseBitmap.width - 1)
            val color = baseBitmap.getPixel(safeX, safeY)
            val alpha = Color.alpha(color)
            if (alpha <= 0) {
                continue
            }
            sampleCount++
            alphaSum += alpha.toLong()
            redSum += Color.red(color).toLong()
            greenSum += Color.green(color).toLong()
            blueSum += Color.blue(color).toLong()
        }
        if (sampleCount <= 0) {
            return null
        }
        val avgAlpha = (alphaSum / sampleCount).toInt()
        val avgRed = (redSum / sampleCount).toInt()
        val avgGreen = (greenSum / sampleCount).toInt()
        val avgBlue = (blueSum / sampleCount).toInt()
        return Color.argb(avgAlpha, avgRed, avgGreen, avgBlue)
    }

    /**
     * BitmapFactory returns null for data it can't decode, and the catch turns thrown errors into
     * null as well.
     */
    private fun decodeBytes(bytes: ByteArray?): Bitmap? {
        if (bytes == null || bytes.isEmpty()) {
            return null
        }
        return try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Centers the icon and label horizontally but never starts them closer than 12 dp to the left
     * edge, and centers both vertically within topHeight. The text is white when isDark is true or
     * entry is quote, and a fixed dark color otherwise.
     */
    private fun drawWatermark(
        canvas: Canvas,
        topHeight: Int,
        bitmapWidth: Int,
        entry: String?,
        isDark: Boolean?
    ) {
        if (topHeight <= 0 || bitmapWidth <= 0) {
            return
        }
        val label = getAppLabel()
        val iconSizeCap = dpToPxInt(22f)
        // Sets the icon to 72% of the strip height, capped at 22 dp. For example, a 128 px strip
        // gives 92 px, which is capped to 66 px at density 3.
        val iconSize = (topHeight * 0.72f).roundToInt()
            .coerceAtMost(iconSizeCap)
            .coerceAtLeast(1)
        val iconCorner = dpToPxInt(6f).toFloat()
        val gap = dpToPxInt(8f).toFloat()
        val appIcon = loadAppIconBitmap(iconSize)
        val useLightText = isDark == true || entry == "quote"
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (useLightText) Color.WHITE else Color.parseColor("#242633")
            textSize = spToPx(16f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        val textWidth = textPaint.measureText(label)
        val iconWidth = if (appIcon != null) iconSize.toFloat() else 0f
        val totalWidth = iconWidth + textWidth + if (appIcon != null) gap else 0f
        // When the icon and label are wider than the bitmap, the floor keeps them at the left
        // margin and the text may run past the right edge.
        var startX = ((bitmapWidth - totalWidth) / 2f).coerceAtLeast(dpToPxInt(12f).toFloat())
        if (appIcon != null) {
            val iconTop = (topHeight - iconSize) / 2f
            drawRoundedBitmap(
                canvas,
                appIcon,
                RectF(startX, iconTop, startX + iconSize, iconTop + iconSize),
                iconCorner
            )
            // loadAppIconBitmap creates a new bitmap on every call, so this one is freed right
            // after drawing.
            appIcon.recycle()
            startX += iconSize + gap
        }
        val metrics = textPaint.fontMetrics
        // ascent is negative and descent is positive, so subtracting half their sum from the
        // strip's middle centers the glyph box on that line.
        val baseline = topHeight / 2f - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(label, startX, baseline, textPaint)
    }

    /**
     * Tries, in order, a PNG from the Flutter asset bundle, a mipmap resource and the installed
     * application icon. Each source is trimmed to its non-transparent bounds and scaled to an
     * iconSize square. Returns null only when all three fail.
     */
    private fun loadAppIconBitmap(iconSize: Int): Bitmap? {
        val bundleIcon = loadBundleAsset("images/app_icon.png")
        if (bundleIcon != null) {
            return scaleToSquare(cropTransparentEdges(bundleIcon), iconSize)
        }
        val resIcon = loadResourceBitmap(R.mipmap.about_logo)
        if (resIcon != null) {
            return scaleToSquare(cropTransparentEdges(resIcon), iconSize)
        }
        return runCatching {
            val drawable = activity.packageManager.getApplicationIcon(activity.packageName)
            scaleToSquare(cropTransparentEdges(drawableToBitmap(drawable, iconSize, iconSize)), iconSize)
        }.getOrNull()
    }

    /**
     * Uses the application label, or a fixed default when loading fails or the label is blank. It
     * appends App unless the label already ends in app in any letter case, so Notes becomes
     * NotesApp and MyApp stays as it is.
     */
    private fun getAppLabel(): String {
        var label = runCatching {
            activity.applicationInfo.loadLabel(activity.packageManager).toString()
        }.getOrDefault("应用")
        label = label.trim()
        if (label.isEmpty()) {
            label = "应用"
        }
        return if (label.endsWith("app", ignoreCase = true)) {
            label
        } else {
            "${label}App"
        }
    }

    /**
     * Opens the asset relative to the Flutter bundle path and decodes it. Any thrown error gives
     * null.
     */
    private fun loadBundleAsset(assetName: String): Bitmap? {
        return runCatching {
            val basePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
            activity.assets.open("$basePath/$assetName").use { input ->
                BitmapFactory.decodeStream(input)
            }
        }.getOrNull()
    }

    private fun loadResourceBitmap(resId: Int): Bitmap? {
        return runCatching {
            BitmapFactory.decodeResource(activity.resources, resId)
        }.getOrNull()
    }

    /**
     * Reuses a BitmapDrawable's pixels only when they already have the requested size, and copies
     * them so the caller can recycle the result without touching the drawable's bitmap. Otherwise
     * it draws the drawable into a new bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
        val bitmapDrawable = drawable as? BitmapDrawable
        val existing = bitmapDrawable?.bitmap
        if (existing != null && existing.width == width && existing.height == height) {
            return existing.copy(Bitmap.Config.ARGB_8888, false)
        }
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return output
    }

    /**
     * Clips to a rounded rectangle and draws the whole bitmap scaled into rect with filtering.
     * restoreToCount removes the clip so the label drawn afterwards isn't cut off.
     */
    private fun drawRoundedBitmap(canvas: Canvas, bitmap: Bitmap, rect: RectF, radius: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isFilterBitmap = true
            isDither = true
        }
        val path = Path().apply {
            addRoundRect(rect, radius, radius, Path.Direction.CW)
        }
        val save = canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(bitmap, null, rect, paint)
        canvas.restoreToCount(save)
    }

    /**
     * Scales by the user's font size setting as well as by density.
     */
    private fun spToPx(sp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            activity.resources.displayMetrics
        )
    }

    /**
     * Rounds to whole pixels; for example, 8 dp at density 2.75 is 22 px.
     */
    private fun dpToPxInt(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            activity.resources.displayMetrics
        ).roundToInt()
    }

    /**
     * Returns the input unchanged when it is already size by size. Otherwise it stretches the
     * input to a square and recycles it, so callers must not reuse the bitmap they passed in.
     */
    private fun scaleToSquare(bitmap: Bitmap, size: Int): Bitmap {
        if (bitmap.width == size && bitmap.height == size) {
            return bitmap
        }
        val scaled = Bitmap.createScaledBitmap(bitmap, size, size, true)
        if (scaled !== bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return scaled
    }

    /**
     * Calls getPixel on every pixel to find the bounding box of non-transparent pixels, then crops
     * to it and recycles the input. A fully transparent or already tight bitmap comes back
     * unchanged. For example, a 100x100 icon with visible pixels in x 10..89 and y 5..94 becomes
     * 80x90.
     */
    private fun cropTransparentEdges(bitmap: Bitmap): Bitmap {
        var left = bitmap.width
        var top = bitmap.height
        var right = -1
        var bottom = -1
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    if (x < left) left = x
                    if (y < top) top = y
                    if (x > right) right = x
                    if (y > bottom) bottom = y
                }
            }
        }
        if (right < left || bottom < top) {
            return bitmap
        }
        if (left == 0 && top == 0 && right == bitmap.width - 1 && bottom == bitmap.height - 1) {
            return bitmap
        }
        val cropped = Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1)
        if (cropped !== bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return cropped
    }

    /**
     * Unknown or missing extensions fall back to image/png, so a name without a dot gives
     * image/png.
     */
    private fun getMimeType(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "image/png"
    }

    private fun nowSeconds(): Long {
        return System.currentTimeMillis() / 1000
    }

    /**
     * Keeps the 10 most recently modified entries and deletes the rest. A null listing leaves
     * everything in place.
     */
    private fun pruneOldFiles(directory: File) {
        val files = directory.listFiles() ?: return
        val keepCount = 10
        files.sortedByDescending { it.lastModified() }
            .drop(keepCount)
            .forEach { it.delete() }
    }

    /**
     * The fallback used when PixelCopy fails. It frees the unused PixelCopy target, then draws the
     * window instead, or fills a solid color when drawing fails.
     */
    private class CaptureFallback(
        private val bitmap: Bitmap,
        private val saver: ScreenshotSaver,
        private val width: Int,
        private val height: Int
    ) : () -> Bitmap {
        override fun invoke(): Bitmap {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            return saver.captureWindow(width, height) ?: saver.createSolidBitmap(width, height)
        }
    }

    /**
     * Fills the bitmap with the status bar color, draws the decor view's background, then draws
     * the decor view clipped to the band. The view draws at its own size, so only its top width by
     * height pixels end up in the bitmap. It draws live views, so callers run it on the UI thread.
     * Any thrown error gives null.
     */
    private fun captureWindow(width: Int, height: Int): Bitmap? {
        return runCatching {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(getStatusBarColor())
            val decorView = activity.window.decorView
            decorView.background?.let { background ->
                background.bounds = Rect(0, 0, width, height)
                background.draw(canvas)
            }
            val save = canvas.save()
            canvas.clipRect(0, 0, width, height)
            decorView.draw(canvas)
            canvas.restoreToCount(save)
            bitmap
        }.getOrNull()
    }

    private fun createSolidBitmap(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(getStatusBarColor())
        return bitmap
    }

    /**
     * The decor view's width is zero before the first layout, so the display width is used until
     * then.
     */
    private fun getScreenWidth(): Int {
        val width = activity.window.decorView.width
        return if (width > 0) {
            width
        } else {
            activity.resources.displayMetrics.widthPixels
        }
    }

    /**
     * Tries the API 30 status-bar insets, then the API 23 system-window top inset, then the
     * framework's status_bar_height dimension. Insets are null before the view is attached.
     * Returns 0 when nothing yields a value, which makes captureTopRegion report null.
     */
    private fun getStatusBarHeight(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insets = activity.window.decorView.rootWindowInsets
                ?.getInsets(WindowInsets.Type.statusBars())
            val top = insets?.top ?: 0
            if (top > 0) return top
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val top = activity.window.decorView.rootWindowInsets?.systemWindowInsetTop ?: 0
            if (top > 0) return top
        }
        val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) {
            activity.resources.getDimensionPixelSize(resId)
        } else {
            0
        }
    }

    /**
     * Uses the window's status bar color when it isn't fully transparent. Otherwise it takes a
     * ColorDrawable background from the first content child, then from the decor view, and finally
     * white; other drawable types are skipped.
     */
    private fun getStatusBarColor(): Int {
        val statusBarColor = activity.window.statusBarColor
        if (Color.alpha(statusBarColor) > 0) {
            return statusBarColor
        }
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
        val childBackground = if (contentView != null && contentView.childCount > 0) {
            contentView.getChildAt(0).background
        } else {
            null
        }
        (childBackground as? ColorDrawable)?.let { return it.color }
        val decorBackground = activity.window.decorView.background
        (decorBackground as? ColorDrawable)?.let { return it.color }
        return Color.WHITE
    }

    companion object {
        /**
         * Shared by every instance. It holds the MediaStore _ID of the last screenshot handed out,
         * and -1 means none yet. It is volatile because the background polling threads write it.
         */
        @Volatile
        private var lastScreenshotId: Long = -1L
    }
}
