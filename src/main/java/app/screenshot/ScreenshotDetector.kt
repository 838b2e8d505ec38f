/*
 * Detects probable screenshots and reports each one to a callback on the main thread. It works
 * only on API 29 to 33 and watches MediaStore image and file collections, and on API 29 to 32 it
 * also watches screenshot folders on external storage. Content changes, file events and a brief
 * loss and regain of focus all post pollMediaStore onto one worker HandlerThread. Each poll
 * queries recent rows and keeps one only if it is fresh, has a screenshot keyword in its name or
 * path, and matches the screen size. lastCandidateId and lastEmitTime are shared by every source
 * so that one screenshot gives one signal. startObserving must come first; stopObserving tears
 * everything down, and onFocusChanged acts only in between.
 */
package app.screenshot

import android.app.Activity
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * callback receives the wall-clock milliseconds at emit time and the MediaStore row id. The id is
 * null when a content change was reported but no row could be read. Polling, querying and emitting
 * run on the worker thread that startObserving creates.
 */
class ScreenshotDetector(
    private val activity: Activity,
    private val callback: (timestampMs: Long, screenshotId: Long?) -> Unit,
) {
    /**
     * Used only to hand the callback to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The worker thread and its handler exist only between startObserving and stopObserving. Every
     * post goes through workerHandler?, so a late event after stop is dropped or logged rather
     * than run.
     */
    private var handlerThread: HandlerThread? = null
    private var workerHandler: Handler? = null
    /**
     * Doubles as the observing flag: startObserving returns early while it is set, and
     * onFocusChanged does nothing while it is null.
     */
    private var contentObserver: ContentObserver? = null
    private val observedUris = mutableListOf<Uri>()
    private val fileObservers = mutableListOf<FileObserver>()
    /**
     * Id of the last row that was emitted or suppressed by debounce; that row is never reported
     * again. The starting value of -1 matches no MediaStore id.
     */
    private var lastCandidateId: Long = -1L
    /**
     * elapsedRealtime of the last emit, read by both checkCandidates and emitSignal for the 1200
     * ms debounce. stopObserving does not reset it.
     */
    private var lastEmitTime: Long = 0L
    private var generation: Long = -1L
    /**
     * elapsedRealtime when focus was lost; 0 means no loss is pending.
     */
    private var focusLostTime: Long = 0L
    /**
     * Path and time of the last file event that led to a poll, used to drop repeats for the same
     * file.
     */
    private var lastFilePath: String? = null
    private var lastFileEventTime: Long = 0L
    // Set when a poll's query returned a row, so the poll was able to judge the change itself.
    private var pollSawRow = false

    /**
     * Returns without effect outside API 29 to 33, or when already observing, so a second call
     * does not register twice. The content observer's callbacks run on the worker handler and post
     * their polls to that same handler, so polls run one at a time in arrival order.
     */
    fun startObserving() {
        if (!isSupportedSdk()) {
            return
        }
        if (contentObserver != null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // getGeneration may throw; on failure generation stays at -1.
            runCatching { generation = MediaStore.getGeneration(activity, MediaStore.VOLUME_EXTERNAL_PRIMARY) }
        }
        // The thread must be running before the observer is built, because the observer is bound
        // to its handler.
        handlerThread = HandlerThread("legacy_screenshot_signal").apply { start() }
        workerHandler = Handler(handlerThread!!.looper)
        val observer = object : ContentObserver(workerHandler) {
            override fun onChange(selfChange: Boolean) {
                Log.i(TAG, "media changed selfChange=$selfChange")
                workerHandler?.post { pollMediaStore(null, allowFallback = true) }
            }

            override fun onChange(selfChange: Boolean, uri: Uri?) {
                Log.i(TAG, "media changed selfChange=$selfChange uri=$uri")
                workerHandler?.post { pollMediaStore(uri, allowFallback = true) }
            }

            override fun onChange(selfChange: Boolean, uris: Collection<Uri>, flags: Int) {
                Log.i(TAG, "media changed selfChange=$selfChange uriCount=${uris.size} flags=$flags")
                workerHandler?.post { pollMediaStore(uris.firstOrNull(), allowFallback = true) }
            }
        }
        // Each URI is registered with descendants, so item URIs under a collection also notify.
        // One insert can arrive under several collections; the repeated polls then meet
        // lastCandidateId or the emit debounce.
        mediaUris().forEach { uri ->
            activity.contentResolver.registerContentObserver(uri, true, observer)
            observedUris += uri
        }
        contentObserver = observer
        // Started after workerHandler exists, because file events post to it.
        startFileObservers()
        Log.i(TAG, "start observing ${observedUris.size} media uris")
    }

    /**
     * Tears down in reverse order: file observers first so no new posts arrive, then the content
     * observer, then the thread. quitSafely still delivers messages already due, so a poll in
     * progress finishes, and later posts are skipped because workerHandler is null.
     */
    fun stopObserving() {
        stopFileObservers()
        contentObserver?.let { runCatching { activity.contentResolver.unregisterContentObserver(it) } }
        contentObserver = null
        observedUris.clear()
        handlerThread?.quitSafely()
        handlerThread = null
        workerHandler = null
        focusLostTime = 0L
        lastFilePath = null
        lastFileEventTime = 0L
        Log.i(TAG, "stop observing media uris")
    }

    /**
     * A focus loss followed by a regain within 100 to 3000 ms triggers a poll. For example, a loss
     * at 10_000 and a regain at 10_450 give 450 and post a poll; a regain at 14_000 gives 4000 and
     * does not. allowFallback is false, so only a verified row can emit.
     */
    fun onFocusChanged(hasFocus: Boolean) {
        if (contentObserver == null) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (!hasFocus) {
            focusLostTime = now
            Log.i(TAG, "focus lost")
            return
        }

        val lostAt = focusLostTime
        // No loss was recorded, for example focus was gained twice in a row.
        if (lostAt <= 0L) {
            return
        }
        // Cleared before the range check so that one loss yields at most one poll.
        focusLostTime = 0L
        val delay = now - lostAt
        Log.i(TAG, "focus regained after ${delay}ms")
        if (delay in 100..3000) {
            Log.i(TAG, "trigger poll after focus regain")
            workerHandler?.post { pollMediaStore(null, allowFallback = false) }
                ?: Log.w(TAG, "skip focus regain poll: worker handler unavailable")
        }
    }

    /**
     * Blocks the worker thread for up to 8 attempts with 180 ms sleeps between them, about 1.26 s
     * of sleep at worst, which gives MediaStore time to expose the new row. Other posted polls
     * wait behind it. It returns at the first attempt that emits.
     */
    private fun pollMediaStore(uri: Uri?, allowFallback: Boolean) {
        // Reset on each poll so that only this poll's queries decide the fallback.
        pollSawRow = false
        repeat(8) { attempt ->
            if (checkCandidates(uri)) {
                return
            }
            if (attempt < 7) {
                SystemClock.sleep(180)
            }
        }
        // Only content-observer changes pass allowFallback = true, and only a poll whose queries
        // returned no row at all emits unverified: a row it could read and rejected (not a
        // screenshot, or already reported) is no new screenshot. A null uri counts as a media uri
        // here, so a bare change notification with no readable row still emits, without a
        // screenshot id.
        if (allowFallback && !pollSawRow && isMediaUri(uri)) {
            Log.i(TAG, "emit unverified screenshot signal for uri=$uri")
            emitSignal("media_store_unverified:${uri ?: "collection"}")
            return
        }
        Log.i(TAG, "no screenshot candidate after retries for uri=$uri")
    }

    /**
     * Returns true only when a candidate was emitted. A candidate inside the debounce window is
     * recorded in lastCandidateId without emitting, and the loop goes on. The next attempt then
     * skips that candidate as already seen.
     */
    private fun checkCandidates(uri: Uri?): Boolean {
        val candidates = queryCandidates(uri)
        if (candidates.isNotEmpty()) pollSawRow = true
        val nowElapsed = SystemClock.elapsedRealtime()
        candidates.forEach { candidate ->
            if (candidate.generationAdded > 0L) {
                generation = maxOf(generation, candidate.generationAdded)
            }
            // A row must pass all four tests: added within the fresh window, not the last seen id,
            // a keyword in its name or path, and screen-sized. Failing any test moves on to the
            // next row.
            if (!isRecent(candidate) || candidate.id == lastCandidateId || !looksLikeScreenshot(candidate) || !isScreenSize(candidate.width, candidate.height)) {
                return@forEach
            }
            if (nowElapsed - lastEmitTime < DEBOUNCE_MS) {
                lastCandidateId = candidate.id
                Log.i(TAG, "screenshot candidate suppressed by debounce, id=${candidate.id}")
                return@forEach
            }
            lastCandidateId = candidate.id
            Log.i(TAG, "detected screenshot signal, id=${candidate.id}, size=${candidate.width}x${candidate.height}")
            emitSignal("media_store:${candidate.id}", screenshotId = candidate.id)
            return true
        }
        return false
    }

    /**
     * A notification URI ending in a numeric id, such as .../images/media/42, is read directly. If
     * that row is gone or unreadable, the recent rows of every collection are scanned instead.
     */
    private fun queryCandidates(uri: Uri?): List<Candidate> {
        if (uri != null && isNumericId(uri)) {
            val exact = queryByUri(uri)
            if (exact.isNotEmpty()) {
                return exact
            }
        }
        return queryAllCandidates()
    }

    /**
     * Rows are keyed by id, so a row returned by both external collections appears once. The map
     * keeps first-seen order, which puts external rows, newest first, ahead of internal ones.
     */
    private fun queryAllCandidates(): List<Candidate> {
        val all = linkedMapOf<Long, Candidate>()
        queryRecent(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).forEach { all[it.id] = it }
        queryRecent(MediaStore.Images.Media.INTERNAL_CONTENT_URI).forEach { all[it.id] = it }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            queryRecent(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)).forEach { all[it.id] = it }
        }
        return all.values.toList()
    }

    private fun queryRecent(baseUri: Uri): List<Candidate> {
        // DATE_ADDED is in seconds, and this window is 2 s wider than isRecent allows. At now =
        // 1_000_000 the threshold is 999_990, and isRecent later rejects rows added before
        // 999_992.
        val threshold = System.currentTimeMillis() / 1000L - FRESH_WINDOW_SECONDS - 2L
        return queryCursor(
            uri = baseUri,
            selection = "${MediaStore.Images.Media.DATE_ADDED} >= ?",
            selectionArgs = arrayOf(threshold.toString()),
            sortOrder = sortOrder(),
        )
    }

    private fun queryByUri(uri: Uri): List<Candidate> {
        // No filter or order is needed because the URI names one row; isRecent still checks its
        // age later.
        return queryCursor(
            uri = uri,
            selection = null,
            selectionArgs = null,
            sortOrder = null,
        )
    }

    private fun queryCursor(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): List<Candidate> {
        val projection = queryColumns()
        val results = mutableListOf<Candidate>()
        try {
            activity.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
                val idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val nameCol = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                val pathCol = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
                val widthCol = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)
                val heightCol = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)
                val dateAddedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
                val generationCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    cursor.getColumnIndex(MediaStore.Images.Media.GENERATION_ADDED)
                } else {
                    -1
                }
                // At most 4 rows are read per query; with newest-first order these are the latest
                // additions.
                while (cursor.moveToNext() && results.size < 4) {
                    // Without id, size or date a row cannot be judged. The column set is the same
                    // for every row, so this stops on the first row and leaves the list empty.
                    if (idCol < 0 || widthCol < 0 || heightCol < 0 || dateAddedCol < 0) {
                        break
                    }
                    results += Candidate(
                        id = cursor.getLong(idCol),
                        displayName = if (nameCol < 0) "" else cursor.getString(nameCol).orEmpty(),
                        relativePath = if (pathCol < 0) "" else cursor.getString(pathCol).orEmpty(),
                        width = cursor.getInt(widthCol),
                        height = cursor.getInt(heightCol),
                        dateAddedSeconds = cursor.getLong(dateAddedCol),
                        generationAdded = if (generationCol >= 0) cursor.getLong(generationCol) else -1L,
                    )
                }
            }
        } catch (error: SecurityException) {
            // Every failure yields an empty list, which the poll treats as no row seen. A blocked
            // query can therefore still lead to the unverified fallback.
            Log.w(TAG, "query blocked by security exception, uri=$uri", error)
            return emptyList()
        } catch (error: IllegalArgumentException) {
            Log.w(TAG, "query failed with illegal argument, uri=$uri", error)
            return emptyList()
        } catch (error: Throwable) {
            Log.w(TAG, "query failed unexpectedly, uri=$uri", error)
            return emptyList()
        }
        return results
    }

    /**
     * Rejects rows with a non-positive id or size, then accepts an age from -2 to 8 s. The -2
     * allows a clock slightly behind the row's timestamp. Example: a row added at 1000 and checked
     * at 1005 gives 5 and passes; checked at 1010 it gives 10 and fails.
     */
    private fun isRecent(candidate: Candidate): Boolean {
        if (candidate.id <= 0L || candidate.width <= 0 || candidate.height <= 0) {
            return false
        }
        val nowSeconds = System.currentTimeMillis() / 1000L
        val age = nowSeconds - candidate.dateAddedSeconds
        return age in -2..FRESH_WINDOW_SECONDS
    }

    private fun looksLikeScreenshot(candidate: Candidate): Boolean {
        // Name and path are joined and lowercased, so a keyword in either one counts, such as a
        // relative path Pictures/Screenshots/.
        val haystack = "${candidate.displayName} ${candidate.relativePath}".lowercase()
        val keywords = listOf(
            "screenshot", "screenshots", "screen_capture", "screen-capture", "screen shot", "screen_shot",
            "截屏", "截图", "截圖",
        )
        return keywords.any(haystack::contains)
    }

    private fun isMediaUri(uri: Uri?): Boolean {
        if (!isSupportedSdk()) {
            return false
        }
        if (uri == null) {
            return true
        }
        val text = uri.toString().lowercase()
        return text.contains("media") && (text.contains("images") || text.contains("file") || text.contains("external"))
    }

    /**
     * True for .../media/42 but not for .../media.
     */
    private fun isNumericId(uri: Uri): Boolean {
        return uri.lastPathSegment?.toLongOrNull() != null
    }

    private fun isSupportedSdk(): Boolean {
        // API 29 through 33 inclusive; both startObserving and the unverified fallback require it.
        return Build.VERSION.SDK_INT in Build.VERSION_CODES.Q..Build.VERSION_CODES.TIRAMISU
    }

    /**
     * Runs only on API 32 or lower. Directories are resolved once here, so a folder created later
     * is not watched. If one directory fails, the failure is logged and the others still start.
     */
    private fun startFileObservers() {
        val sdk = Build.VERSION.SDK_INT
        if (sdk > Build.VERSION_CODES.S_V2) {
            Log.i(TAG, "skip file observer: sdk=$sdk")
            return
        }
        val directories = screenshotDirectories()
        if (directories.isEmpty()) {
            Log.i(TAG, "no screenshot directory available for file observer")
            return
        }
        directories.forEach { dir ->
            runCatching {
                val observer = createFileObserver(dir)
                observer.startWatching()
                fileObservers += observer
                Log.i(TAG, "start file observing ${dir.absolutePath}")
            }.onFailure { error ->
                Log.w(TAG, "failed to start file observer for ${dir.absolutePath}", error)
            }
        }
    }

    private fun stopFileObservers() {
        // Errors from stopWatching are swallowed, so every observer is tried and the list is
        // cleared.
        fileObservers.forEach { observer -> runCatching { observer.stopWatching() } }
        fileObservers.clear()
    }

    private fun createFileObserver(dir: File): FileObserver {
        // API 29 and up use the File constructor through DirectoryObserver; lower levels pass the
        // path string. Both watch close-after-write, move-in and create events.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DirectoryObserver(dir, this)
        } else {
            @Suppress("DEPRECATION")
            object : FileObserver(dir.absolutePath, FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.CREATE) {
                override fun onEvent(event: Int, path: String?) {
                    handleFileEvent(dir, event, path)
                }
            }
        }
    }

    /**
     * Runs on the file observer's thread and only filters and posts. The verdict is left to a poll
     * without fallback, so a file event alone never emits.
     */
    private fun handleFileEvent(dir: File, event: Int, path: String?) {
        val trimmedPath = path?.trim().orEmpty()
        // path may include subdirectories; only the last segment is tested for an image extension.
        val fileName = trimmedPath.substringAfterLast('/').trim()
        if (fileName.isEmpty() || !isImageFileName(fileName)) {
            return
        }
        val fullPath = File(dir, trimmedPath).absolutePath
        // Masking with ALL_EVENTS drops flag bits and leaves only the event type in the log.
        Log.i(TAG, "file changed event=${event and FileObserver.ALL_EVENTS} path=$fullPath")

        val now = SystemClock.elapsedRealtime()
        // Events for the same file within 1200 ms, as when CREATE and CLOSE_WRITE both fire for
        // one write, lead to one poll. A different path always passes.
        if (fullPath == lastFilePath && now - lastFileEventTime < DEBOUNCE_MS) {
            Log.i(TAG, "ignore duplicate file observer event path=$fullPath")
            return
        }
        lastFilePath = fullPath
        lastFileEventTime = now

        workerHandler?.post {
            pollMediaStore(null, allowFallback = false)
        } ?: Log.w(TAG, "skip file observer signal: worker handler unavailable")
    }

    private fun isImageFileName(name: String): Boolean {
        val lower = name.lowercase()
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp")
    }

    private fun screenshotDirectories(): List<File> {
        val root = Environment.getExternalStorageDirectory()
        val relativeCandidates = listOf(
            "DCIM/Screenshots",
            "DCIM/ScreenShots",
            "DCIM/screenshot",
            "DCIM/截图",
            "DCIM/屏幕截图",
            "Pictures/Screenshots",
            "Pictures/ScreenShots",
            "Pictures/screenshot",
            "Pictures/截图",
            "Pictures/屏幕截图",
        )
        // Only candidates that exist as directories are kept, and duplicate absolute paths are
        // removed.
        return relativeCandidates
            .map { File(root, it) }
            .filter { it.exists() && it.isDirectory }
            .distinctBy { it.absolutePath }
    }

    private fun sortOrder(): String {
        // Newest first; the id breaks ties among rows added in the same second.
        return "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC"
    }

    private fun queryColumns(): Array<String> {
        val columns = mutableListOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.DATE_ADDED,
        )
        // GENERATION_ADDED exists only on API 30 and up, which matches the column lookup in
        // queryCursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            columns += MediaStore.Images.Media.GENERATION_ADDED
        }
        return columns.toTypedArray()
    }

    private fun mediaUris(): List<Uri> {
        return buildList {
            add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            add(MediaStore.Images.Media.INTERNAL_CONTENT_URI)
            add(MediaStore.Files.getContentUri("external"))
            add(MediaStore.Files.getContentUri("internal"))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
                add(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
            }
        }
    }

    // File observer callback delegator (used on Android 10 and later)
    @Suppress("DEPRECATION")
    class DirectoryObserver(
        private val dir: File,
        private val detector: ScreenshotDetector,
    ) : FileObserver(dir, CLOSE_WRITE or MOVED_TO or CREATE) {
        /**
         * Passes its watched directory along with each event so handleFileEvent can build the full
         * path.
         */
        override fun onEvent(event: Int, path: String?) {
            detector.handleFileEvent(dir, event, path)
        }
    }

    /**
     * One MediaStore row as read by queryCursor; generationAdded is -1 where the column is absent.
     */
    private data class Candidate(
        val id: Long,
        val displayName: String,
        val relativePath: String,
        val width: Int,
        val height: Int,
        val dateAddedSeconds: Long,
        val generationAdded: Long,
    )

    // Short side must be close to the screen's short side, long side at least 90% of the screen's long side
    private fun isScreenSize(width: Int, height: Int): Boolean {
        /**
         * Sides are sorted, so orientation does not matter. For a 1080x2400 screen the tolerance
         * is max(32, 86) = 86, so the short side must be 994 to 1166 and the long side at least
         * 2160. An image of 1080x2340 passes and one of 720x1600 fails.
         */
        val screen = displaySize()
        val minSide = minOf(width, height)
        val maxSide = maxOf(width, height)
        val screenMin = minOf(screen.width, screen.height)
        val screenMax = maxOf(screen.width, screen.height)
        /**
         * An unknown display size rejects every candidate.
         */
        if (screenMin <= 0 || screenMax <= 0) {
            return false
        }
        val minTolerance = maxOf(MIN_SIZE_TOLERANCE_PX, (screenMin * 0.08f).roundToInt())
        val matchesShort = abs(minSide - screenMin) <= minTolerance
        val matchesLong = maxSide >= (screenMax * 0.9f).roundToInt()
        return matchesShort && matchesLong
    }

    /**
     * Gives the full display size: the maximum window bounds on API 30 and up, the real metrics
     * below that.
     */
    private fun displaySize(): DisplaySize {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = activity.windowManager.maximumWindowMetrics.bounds
            DisplaySize(bounds.width(), bounds.height())
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(metrics)
            DisplaySize(metrics.widthPixels, metrics.heightPixels)
        }
    }

    /**
     * A debounce gate shared by every source: a signal within 1200 ms of the last emit is dropped.
     * Emits at 5000 and 5900 keep only the first, while one at 6300 passes. timestampMs is the
     * wall-clock time of the emit, not the row's DATE_ADDED.
     */
    private fun emitSignal(
        source: String,
        timestampMs: Long = System.currentTimeMillis(),
        screenshotId: Long? = null,
    ) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastEmitTime < DEBOUNCE_MS) {
            Log.i(TAG, "ignore duplicate screenshot signal from $source")
            return
        }
        // Set before posting, so the debounce does not depend on when the main thread runs the
        // callback.
        lastEmitTime = now
        Log.i(TAG, "emit screenshot signal from $source")
        mainHandler.post {
            callback(timestampMs, screenshotId)
        }
    }

    private data class DisplaySize(val width: Int, val height: Int)

    companion object {
        private const val TAG = "LegacyScreenshotSignal"
        /**
         * Used by the emit debounce, the candidate debounce and the file event debounce.
         */
        private const val DEBOUNCE_MS = 1_200L
        /**
         * Largest row age in seconds that isRecent accepts; queryRecent adds 2 s of slack to its
         * threshold.
         */
        private const val FRESH_WINDOW_SECONDS = 8L
        /**
         * Floor on the short-side tolerance, which is otherwise 8% of the screen's short side.
         */
        private const val MIN_SIZE_TOLERANCE_PX = 32
    }
}
