/*
 * Loads remote or local images as downsampled bitmaps and caches them in a memory LRU and in an
 * app cache directory. A load first checks memory. Otherwise it either decodes a local file on the
 * worker pool or queues one worker task per sized key. That task reads the disk cache, or else
 * downloads through the shared client, decodes, writes the file and fills memory. Results always
 * reach callers on the main thread. Workers block while paused, and an occasional background prune
 * keeps the disk cache under its byte limit.
 */
package app.image

import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import app.api.FallbackHostInterceptor
import app.api.ImageUrlResolver
import app.config.AppConfig
import app.log.AppLogger
import com.sydavex.appstore.platform.media.ImagePriority
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

object RemoteImageCache {
    private const val LOG_TAG = "RemoteImage"
    private const val FALLBACK_LOG_TAG = "ShelfTv"
    /**
     * Once .img files exceed 128 MiB in total, pruning deletes the least recently modified ones.
     */
    private const val DISK_CACHE_LIMIT_BYTES = 128L * 1024 * 1024
    /**
     * Minimum gap of 30 minutes between prune passes, checked against lastPruneTime in
     * schedulePrune.
     */
    private const val PRUNE_INTERVAL_MS = 30L * 60 * 1000

    private val mainHandler = Handler(Looper.getMainLooper())
    private val client = createClient()
    /**
     * Counter given to each PrioritizedTask, so later submissions carry a larger number.
     */
    private val sequence = AtomicLong(0)
    private val lastPruneTime = AtomicLong(0L)
    /**
     * True while a prune task is queued or running, so at most one exists; it is cleared in
     * pruneDiskCacheSafely's finally.
     */
    private val pruning = AtomicBoolean(false)
    private val memoryCache = createMemoryCache()
    /**
     * Workers read this without the lock; while it is true, waitWhilePaused holds them before any
     * decode or load.
     */
    @Volatile
    private var paused = false
    /**
     * Monitor used only for pause waiting and the wake-up in setPaused.
     */
    private val lock = Object()

    /**
     * Pool size follows the CPU count clamped to 2..4, e.g. 8 cores give 4 and 1 core gives 2.
     */
    private val threadCount = Runtime.getRuntime().availableProcessors().coerceIn(2, 4)
    /**
     * Core and maximum sizes are equal, so the pool stays at threadCount; queued tasks wait in a
     * PriorityBlockingQueue, so their order comes from how PrioritizedTask compares.
     */
    private val executor = ThreadPoolExecutor(
        threadCount, threadCount, 60L, TimeUnit.SECONDS, PriorityBlockingQueue()
    )
    /**
     * Callbacks waiting on a sized memory key, guarded by synchronizing on the map; the first load
     * for a key creates the list and submits the task, later loads only append, and loadAndDeliver
     * removes the list.
     */
    private val pendingCallbacks = mutableMapOf<String, MutableList<(Bitmap?) -> Unit>>()

    /**
     * Keyed by the resolver key without the size suffix, so different requested sizes of one URL
     * share a single download.
     */
    private val inFlight = mutableMapOf<String, PendingFetch>()

    /**
     * data is assigned before latch.countDown, so a follower returning from await sees the
     * leader's value.
     */
    private class PendingFetch {
        val latch = CountDownLatch(1)
        var data: ByteArray? = null
    }

    @Volatile
    private var tokenRefreshCallback: (() -> Unit)? = null
    private val lastTokenRefresh = AtomicLong(0L)

    /**
     * Resuming wakes all waiting workers at once; pausing needs no signal because workers check
     * the flag before starting work.
     */
    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        if (!value) synchronized(lock) { lock.notifyAll() }
    }

    fun setTokenRefreshCallback(callback: (() -> Unit)?) {
        tokenRefreshCallback = callback
    }

    private fun logTag(): String = LOG_TAG.takeUnless { it.isBlank() } ?: FALLBACK_LOG_TAG

    // A failing message builder must never break the caller, so its error is logged in its place.
    private inline fun evaluateLogMessage(message: () -> String): String =
        runCatching { message() }.getOrElse { "<log message evaluation failed: ${it.message}>" }

    /**
     * The message lambda is evaluated only when the app logger allows DEBUG.
     */
    private inline fun logWarn(message: () -> String) {
        if (!AppLogger.instance.isLoggable(Log.DEBUG)) return
        Log.w(logTag(), evaluateLogMessage(message), null)
    }

    /**
     * Evaluated only when VERBOSE is loggable.
     */
    private inline fun logInfo(message: () -> String) {
        if (!AppLogger.instance.isLoggable(Log.VERBOSE)) return
        Log.i(logTag(), evaluateLogMessage(message), null)
    }

    /**
     * Combines the resolver key with the requested size, e.g. key K at 320x180 gives "K@320x180";
     * loadBitmap recovers K with substringBefore('@').
     */
    private fun memoryKey(url: String, width: Int, height: Int): String {
        return "${ImageUrlResolver.cacheKey(url)}@${width}x${height}"
    }

    /**
     * Fires the callback at most once per 10 seconds across threads, and the compareAndSet lets
     * only one caller win for a given last value; e.g. with last=0, a call at 20000 passes and a
     * second call at 25000 fails the gap check.
     */
    private fun requestTokenRefresh() {
        val now = System.currentTimeMillis()
        val cooldown = 10_000L
        val last = lastTokenRefresh.get()
        if (now - last > cooldown && lastTokenRefresh.compareAndSet(last, now)) {
            logWarn { "CDN Type-B token expired detected, requesting refresh" }
            tokenRefreshCallback?.invoke()
        }
    }

    /**
     * Targets up to 200x200 keep alpha at 4 bytes per pixel, while larger ones use 2-byte RGB_565;
     * e.g. a 1280x720 bitmap falls from 3,686,400 to 1,843,200 bytes.
     */
    private fun chooseBitmapConfig(width: Int, height: Int): Bitmap.Config {
        return if (width <= 200 && height <= 200) {
            Bitmap.Config.ARGB_8888
        } else {
            Bitmap.Config.RGB_565
        }
    }

    /**
     * Sums the .img sizes, and when the total is over the limit, deletes oldest-modified files
     * first until it fits. Only files actually deleted are subtracted. Because loadBitmap touches
     * a file on every disk hit, this evicts the least recently used images.
     */
    private fun pruneDiskCache(dir: File) {
        if (!dir.exists() || !dir.isDirectory) return
        val files = dir.listFiles { file -> isImageFile(file) } ?: return
        var totalSize = 0L
        for (file in files) {
            totalSize += file.length()
        }
        if (totalSize <= DISK_CACHE_LIMIT_BYTES) {
            pruneStaleTempFiles(dir)
            return
        }
        // forEach cannot break, so return@forEach just skips the remaining files once the total
        // fits.
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (totalSize <= DISK_CACHE_LIMIT_BYTES) return@forEach
            val size = file.length()
            if (file.delete()) totalSize -= size
        }
        pruneStaleTempFiles(dir)
    }

    /**
     * writeCacheFile names temp files "<name>.img.tmp", so isImageFile never counts them; any
     * older than one hour are deleted here.
     */
    private fun pruneStaleTempFiles(dir: File) {
        val cutoff = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)
        dir.listFiles { file -> isTempFile(file) }?.forEach { file ->
            if (file.lastModified() < cutoff) file.delete()
        }
    }

    private fun isImageFile(file: File): Boolean {
        return file.isFile && file.name.endsWith(".img")
    }

    private fun isTempFile(file: File): Boolean {
        return file.isFile && file.name.endsWith(".tmp")
    }

    /**
     * Synchronous memory-only lookup with the same key as load; blank URLs, misses and recycled
     * bitmaps give null, and disk and network are never touched.
     */
    fun peekCached(url: String, width: Int, height: Int): Bitmap? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        return memoryCache.get(memoryKey(trimmed, width, height))?.takeIf { !it.isRecycled }
    }

    /**
     * A LOW-priority load with an empty callback, used only to fill the memory and disk caches.
     */
    fun preload(context: Context, url: String, width: Int, height: Int) {
        load(context, url, width, height, priority = ImagePriority.LOW) { }
    }

    /**
     * Two guards apply: more than 30 minutes since the last prune, then a compareAndSet on
     * pruning, so concurrent callers schedule at most one task; lastPruneTime is stamped when the
     * task is scheduled, not when it finishes.
     */
    private fun schedulePrune(dir: File?) {
        if (dir == null) return
        val now = System.currentTimeMillis()
        if (now - lastPruneTime.get() > PRUNE_INTERVAL_MS) {
            if (pruning.compareAndSet(false, true)) {
                lastPruneTime.set(now)
                executor.execute(PrioritizedTask(ImagePriority.LOW, sequence.incrementAndGet()) {
                    pruneDiskCacheSafely(dir)
                })
            }
        }
    }

    /**
     * The finally always clears the flag, so a failed prune never blocks later ones.
     */
    private fun pruneDiskCacheSafely(dir: File) {
        try {
            pruneDiskCache(dir)
        } catch (e: Throwable) {
            logWarn { "Disk cache pruning failed: ${e.message}" }
        } finally {
            pruning.set(false)
        }
    }

    /**
     * Writes a sibling temp file and then renames it, so a partly written file never carries the
     * .img name; failures are only logged, and the caller still uses its decoded bitmap.
     */
    private fun writeCacheFile(file: File, bytes: ByteArray) {
        runCatching {
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.outputStream().buffered(65536).use { it.write(bytes) }
            // The old target is removed first because File.renameTo does not reliably replace an
            // existing file.
            if (file.exists()) file.delete()
            if (!temp.renameTo(file)) {
                temp.delete()
                error("Unable to commit image cache")
            }
        }.onFailure {
            logWarn { "Cache write failed: ${it.message}" }
        }
    }

    /**
     * Local-path branch of load: runs on a worker, caches a successful bitmap under the sized key
     * and posts the result, null on failure, to the main thread.
     */
    private fun decodeFileAndDeliver(
        file: File,
        width: Int,
        height: Int,
        cacheKey: String,
        onResult: (Bitmap?) -> Unit
    ) {
        waitWhilePaused()
        val bitmap = decodeFile(file, width, height)
        if (bitmap != null) {
            memoryCache.put(cacheKey, bitmap)
        }
        mainHandler.post { onResult(bitmap) }
    }

    /**
     * Waits in 400 ms slices, rechecking the flag; on interrupt it restores the interrupt status
     * and returns, so the task goes on unpaused.
     */
    private fun waitWhilePaused() {
        if (!paused) return
        synchronized(lock) {
            while (paused) {
                try {
                    lock.wait(400)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }

    /**
     * The first pass reads only the bounds to pick the sample size; the second decodes with the
     * preferred config, and if that gives null, decodes again with default options. Any exception
     * yields null.
     */
    private fun decodeBytes(bytes: ByteArray, width: Int, height: Int): Bitmap? {
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val sample = calculateSampleSize(bounds, width, height)
            val config = chooseBitmapConfig(width, height)
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample; inJustDecodeBounds = false; inPreferredConfig = config; inPurgeable = true; inInputShareable = true }
            ) ?: BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample; inJustDecodeBounds = false }
            )
        }.getOrNull()
    }

    /**
     * Same two-pass decode as decodeBytes, reading from the file path.
     */
    private fun decodeFile(file: File, width: Int, height: Int): Bitmap? {
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val sample = calculateSampleSize(bounds, width, height)
            val config = chooseBitmapConfig(width, height)
            BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample; inJustDecodeBounds = false; inPreferredConfig = config; inPurgeable = true; inInputShareable = true }
            ) ?: BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample; inJustDecodeBounds = false }
            )
        }.getOrNull()
    }

    private fun deliverNull(onResult: (Bitmap?) -> Unit) = onResult(null)
    private fun deliverBitmap(onResult: (Bitmap?) -> Unit, bitmap: Bitmap) = onResult(bitmap)

    /**
     * The name is the MD5 hex of the resolver key plus ".img", so every requested size of one URL
     * maps to one file; the directory is created on every call.
     */
    private fun cacheFileFor(context: Context, url: String): File {
        val dir = File(context.cacheDir, "remote_images").apply { mkdirs() }
        return File(dir, "${md5Hex(url)}.img")
    }

    /**
     * Tries the candidates in order and returns the first successful body longer than 32 bytes;
     * non-2xx responses, exceptions, null bodies and bodies of 32 bytes or fewer all fall through
     * to the next candidate.
     */
    private fun fetchBytes(url: String): ByteArray? {
        val candidates = ImageUrlResolver.candidateUrls(url)
        if (candidates.isEmpty()) {
            logWarn { "No fetch candidates for $url" }
            return null
        }
        for (candidate in candidates) {
            runCatching {
                client.newCall(
                    Request.Builder()
                        .url(candidate)
                        .header("User-Agent", "ShelfTv/1.0 (Android TV)")
                        .build()
                ).execute().use { response ->
                    if (!response.isSuccessful) {
                        val tengineReason = response.header("X-Tengine-Error")
                        logWarn { "HTTP ${response.code} $candidate (tengine=$tengineReason)" }
                        // A 403 requests a token refresh when the error header mentions expiry or
                        // the candidate is on one particular CDN host; requestTokenRefresh
                        // throttles the actual call.
                        if (response.code == 403 && (tengineReason?.contains("expired") == true || candidate.contains("cdn.imagehost.example"))) {
                            requestTokenRefresh()
                        }
                        null
                    } else {
                        response.body?.bytes()
                    }
                }
            }.onFailure {
                logWarn { "Fetch failed $candidate: ${it.message}" }
            }.getOrNull()?.takeIf { it.size > 32 }?.also {
                logInfo { "Loaded ${it.size} bytes from $candidate" }
                // This return inside the inline also-lambda leaves fetchBytes itself, ending the
                // loop.
                return it
            }
        }
        logWarn { "All fetch candidates failed for $url" }
        return null
    }

    // Concurrent requests for the same key share one download; followers wait up to 15 seconds.
    private fun fetchDeduplicated(url: String, cacheKey: String): ByteArray? {
        val pending: PendingFetch
        val isNewFetch: Boolean

        synchronized(inFlight) {
            val existing = inFlight[cacheKey]
            if (existing != null) {
                pending = existing
                isNewFetch = false
            } else {
                val newEntry = PendingFetch()
                inFlight[cacheKey] = newEntry
                pending = newEntry
                isNewFetch = true
            }
        }

        // The leader counts down and removes the entry in finally even if fetchBytes throws, so
        // followers are always released; the exception still reaches the leader's caller.
        if (isNewFetch) {
            try {
                val data = fetchBytes(url)
                pending.data = data
                return data
            } finally {
                pending.latch.countDown()
                synchronized(inFlight) { inFlight.remove(cacheKey) }
            }
        } else {
            // A follower that times out, or whose leader failed, gets null, which loadBitmap
            // treats as a failed load.
            pending.latch.await(15, TimeUnit.SECONDS)
            return pending.data
        }
    }

    /**
     * Doubles the sample while halving once more would still leave either side at least at its
     * target. E.g. 4000x3000 into 1280x720: 1500>=720 gives 2, 750>=720 gives 4, then 500 and 375
     * are both too small, so it decodes at 1000x750. Unknown bounds or non-positive targets give
     * 1.
     */
    private fun calculateSampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
        val (srcHeight, srcWidth) = options.outHeight to options.outWidth
        var sample = 1
        if (srcHeight <= 0 || srcWidth <= 0 || width <= 0 || height <= 0) return sample
        val maxWidth = width.coerceAtLeast(1)
        val maxHeight = height.coerceAtLeast(1)
        while (srcHeight / (sample * 2) >= maxHeight || srcWidth / (sample * 2) >= maxWidth) {
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }

    /**
     * If MD5 is unavailable, the string hash as unsigned hex is used instead, which still gives a
     * stable file name.
     */
    private fun md5Hex(value: String): String = runCatching {
        MessageDigest.getInstance("MD5")
            .digest(value.toByteArray())
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }.getOrDefault(value.hashCode().toUInt().toString(16))

    /**
     * One client is shared by every fetch: 6 s connect and 10 s read timeouts, up to 16 concurrent
     * requests per host, and an interceptor built with two fallback hosts.
     */
    private fun createClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply { maxRequests = 64; maxRequestsPerHost = 16 })
        .connectionPool(ConnectionPool(16, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .addInterceptor(FallbackHostInterceptor(AppConfig.imageBase(), AppConfig.imageFallback()))
        .build()

    /**
     * The budget is one eighth of the maximum heap, clamped to 8–32 MiB, e.g. a 192 MiB heap gives
     * 24 MiB. Entries are sized by byteCount, so the limit counts bytes, with at least 1 per
     * entry.
     */
    private fun createMemoryCache(): LruCache<String, Bitmap> {
        val cacheBytes = (Runtime.getRuntime().maxMemory() / 8L).toInt().coerceIn(8 * 1024 * 1024, 32 * 1024 * 1024)
        return object : LruCache<String, Bitmap>(cacheBytes) {
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount.coerceAtLeast(1)
            }
        }
    }

    /**
     * The finally removes all callbacks for the key under the lock and posts them together, so
     * callers who joined during the load still get this result and the next load starts a fresh
     * task; a thrown error is delivered as null.
     */
    private fun loadAndDeliver(context: Context, raw: String, cacheKey: String, width: Int, height: Int) {
        waitWhilePaused()
        var bitmap: Bitmap? = null
        try {
            bitmap = loadBitmap(context.applicationContext, raw, cacheKey, width, height)
        } catch (e: Throwable) {
            logWarn { "Error loading $raw: ${e.message}" }
        } finally {
            val callbacks = synchronized(pendingCallbacks) {
                pendingCallbacks.remove(cacheKey) ?: listOf<(Bitmap?) -> Unit>()
            }
            mainHandler.post { callbacks.forEach { it(bitmap) } }
        }
    }

    /**
     * A disk hit refreshes the modification time for prune ordering, and an undecodable file is
     * deleted and fetched again. Downloaded bytes are written to disk only if they decode, and
     * pruning is considered only after a download.
     */
    private fun loadBitmap(context: Context, raw: String, cacheKey: String, width: Int, height: Int): Bitmap? {
        val resolved = cacheKey.substringBefore('@')
        val cacheFile = cacheFileFor(context, resolved)
        if (cacheFile.isFile && cacheFile.length() > 0) {
            decodeFile(cacheFile, width, height)?.let { bitmap ->
                cacheFile.setLastModified(System.currentTimeMillis())
                memoryCache.put(cacheKey, bitmap)
                return bitmap
            }
            cacheFile.delete()
        }
        val bytes = fetchDeduplicated(raw, resolved) ?: return null
        val bitmap = decodeBytes(bytes, width, height) ?: return null
        // Skips the write when another size of the same URL has already filled the file.
        if (!cacheFile.isFile || cacheFile.length() <= 0) writeCacheFile(cacheFile, bytes)
        memoryCache.put(cacheKey, bitmap)
        schedulePrune(cacheFile.parentFile)
        return bitmap
    }

    /**
     * The order of checks matters. A memory hit is delivered synchronously when the caller is
     * already on the main thread. A string that is not a URL is decoded as a local path without
     * deduplication. Otherwise only the first caller per sized key submits a task.
     */
    fun load(context: Context, url: String, width: Int = 1280, height: Int = 720, priority: ImagePriority = ImagePriority.NORMAL, onResult: (Bitmap?) -> Unit) {
        val raw = url.trim()
        if (raw.isEmpty()) { mainHandler.post { deliverNull(onResult) }; return }
        val cacheKey = memoryKey(raw, width, height)
        memoryCache.get(cacheKey)?.takeIf { !it.isRecycled }?.let { bm ->
            if (Looper.myLooper() == Looper.getMainLooper()) onResult(bm) else mainHandler.post { deliverBitmap(onResult, bm) }; return
        }
        val diskFile = when {
            // Scheme-relative strings starting with "//" count as remote.
            raw.startsWith("http://") || raw.startsWith("https://") || raw.startsWith("//") -> null
            else -> File(raw)
        }
        if (diskFile != null && diskFile.isFile && diskFile.length() > 0) {
            executor.execute(PrioritizedTask(priority, sequence.incrementAndGet()) {
                decodeFileAndDeliver(diskFile, width, height, cacheKey, onResult)
            })
            return
        }
        var isNew = false
        synchronized(pendingCallbacks) {
            val list = pendingCallbacks[cacheKey]
            if (list == null) {
                pendingCallbacks[cacheKey] = mutableListOf(onResult); isNew = true
            } else {
                list.add(onResult)
            }
        }
        if (!isNew) return
        executor.execute(PrioritizedTask(priority, sequence.incrementAndGet()) {
            loadAndDeliver(context, raw, cacheKey, width, height)
        })
    }

    /**
     * MODERATE or above empties the cache, and BACKGROUND up to MODERATE halves it, e.g. 20 MiB in
     * use trims to 10 MiB.
     */
    fun trimMemory(level: Int) {
        when {
            level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE -> memoryCache.evictAll()
            level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> memoryCache.trimToSize(memoryCache.size() / 2)
        }
    }

    fun clearMemory() { memoryCache.evictAll() }
}
