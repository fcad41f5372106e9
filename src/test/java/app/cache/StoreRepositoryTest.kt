/*
 * Runs each repository test against StubServer with internet enabled, caching into a temporary
 * directory that tearDown deletes. repository() builds a new StoreApiClient and
 * DeviceIdentityManager each time, so a second repository starts with empty memory and sees only
 * what the first wrote to disk. result and load turn callback-style loads into blocking calls by
 * queueing the delivered Result. awaitFile polls for a cache file because disk writes can finish
 * after the callback. Offline and failure cases set the global NetworkStatus.forceOffline flag,
 * which tearDown clears.
 */
package app.cache

import android.app.Application
import app.download.StoreApiClient
import app.store2.OpsPage
import app.store2.OpsRow
import app.store2.StoreApp
import com.sydavex.appstore.domain.AppCardLayout
import com.sydavex.appstore.platform.network.NetworkStatus
import device.identity.DeviceIdentityManager
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StubServer
import testing.enableInternet
import testing.idleUntil

/** The store's data jobs: StoreRepository over StoreApiClient and HomeCache, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StoreRepositoryTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own
     * directory.
     */
    private val cacheDir: File = Files.createTempDirectory("store-cache").toFile()

    @Before
    fun setUp() {
        StubServer.shared.use()
        enableInternet(context)
    }

    @After
    fun tearDown() {
        // forceOffline is process-wide, so it is cleared here to keep an offline test from
        // breaking the tests that follow.
        NetworkStatus.forceOffline = false
        cacheDir.deleteRecursively()
    }

    private fun repository() = StoreRepository(StoreApiClient(context, DeviceIdentityManager(context)), cacheDir)

    /**
     * The callback puts into a blocking queue, so it can run on any thread. poll waits up to 15
     * seconds and error() fails the test with "no callback" if nothing arrives. Only the first
     * delivery is returned.
     */
    private fun <T> result(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val results = LinkedBlockingQueue<Result<T>>()
        call { results.put(it) }
        return results.poll(15, TimeUnit.SECONDS) ?: error("no callback")
    }

    /**
     * getOrThrow rethrows a failed load's exception, so a failure fails the calling test at once.
     */
    private fun <T> load(call: ((Result<T>) -> Unit) -> Unit): T = result(call).getOrThrow()

    /**
     * Checks every 20 ms for up to 10 seconds, then fails with the file name.
     */
    private fun awaitFile(name: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!File(cacheDir, name).isFile) {
            check(System.currentTimeMillis() < deadline) { "$name not written" }
            Thread.sleep(20)
        }
    }

    @Test
    fun tabsAndEveryPageKindLoadFromServerAndComeBackFromDisk() {
        // The server decides both the tab order and each tab's layout: HOT is shown as posters,
        // RANK as a ranking, TOOLS as open-app cards and GAME as compact cards.
        val online = repository()
        val tabs = load { online.loadTabs(callback = it) }
        assertEquals(listOf("HOT", "RANK", "TOOLS", "GAME"), tabs.map { it.code })
        assertEquals(
            listOf(AppCardLayout.POSTER, AppCardLayout.RANKING, AppCardLayout.OPEN_APP, AppCardLayout.COMPACT),
            tabs.map { it.layout },
        )
        val ops = load { online.loadOperations("HOT", false, false, it) }
        val openApp = load { online.loadOperations("TOOLS", false, false, it) }
        val ranking = load { online.loadRankings("RANK", false, false, it) }
        val games = load { online.loadCategoryApps("GAME", callback = it) }
        assertTrue(ops.rows.isNotEmpty() && ops.rows.all { it.apps.isNotEmpty() })
        assertTrue(openApp.rows.any { it.clickAction == "open_app" })
        // Every ranking column must hold between one and six apps.
        assertTrue(ranking.columns.isNotEmpty() && ranking.columns.all { it.apps.size in 1..6 })
        assertTrue(games.any { it.name == "象棋大师" })
        // Waits for these cache files before going offline, so the offline repository reads
        // complete files.
        listOf("home.json", "tabs.json", "ops_hot.json", "ranking_rank.json").forEach(::awaitFile)

        NetworkStatus.forceOffline = true
        // A new repository holds nothing in memory, so every load below must be answered from the
        // disk cache.
        val offline = repository()
        assertEquals(tabs, load { offline.loadTabs(callback = it) })
        assertEquals(ops, load { offline.loadOperations("HOT", false, false, it) })
        assertEquals(ranking, load { offline.loadRankings("RANK", false, false, it) })
        assertEquals(games, load { offline.loadCategoryApps("GAME", callback = it) })
    }

    @Test
    fun secondLoadWithTheCurrentVersionKeepsTheData() {
        val repository = repository()
        val first = load { repository.loadOperations("HOT", false, false, it) }
        // Uses a raw queue instead of load(), so the test can also check that no second callback
        // arrives.
        val calls = LinkedBlockingQueue<Result<*>>()
        repository.loadOperations("HOT", false, false) { calls.put(it) }
        assertEquals(first, calls.poll(5, TimeUnit.SECONDS)?.getOrThrow())
        // The server answers notModified to the stored version: no second delivery, data kept.
        assertEquals(null, calls.poll(1, TimeUnit.SECONDS))
        // getOperations returns the page the repository already holds, without a callback.
        assertEquals(first, repository.getOperations("HOT"))
    }

    @Test
    fun searchFindsAnAppByNamePinyinAndInitials() {
        val repository = repository()
        // searchLocal only searches apps that are already loaded, so the GAME list is fetched
        // first.
        load<List<StoreApp>> { repository.loadCategoryApps("GAME", callback = it) }
        // The same app must be found by its Chinese name, by full pinyin and by pinyin initials.
        // The query is passed as the assertion message.
        for (query in listOf("象棋", "xiangqi", "xqds")) {
            assertEquals(query, "chess", repository.searchLocal(query).firstOrNull()?.id)
        }
        // searchRemote asks the server, which returns only the weather app for this query.
        val remote = load<List<StoreApp>> { repository.searchRemote("天气", it) }
        assertEquals(listOf("weather"), remote.map { it.id })
    }

    @Test
    fun concurrentLoadsOfAnUncachedListAllAnswer() {
        val repository = repository()
        val results = LinkedBlockingQueue<Result<*>>()
        // All three loads start before any answer arrives, for a list that is not cached yet. Each
        // caller must get its own callback.
        repeat(3) { repository.loadCategoryApps("GAME") { results.put(it) } }
        // getOrNull gives null for a failed load, so a failure also fails the List check.
        repeat(3) { assertTrue(results.poll(15, TimeUnit.SECONDS)?.getOrNull() is List<*>) }
    }

    @Test
    fun anAppLeavingAPageIsStillFoundWhileTheFullListHoldsIt() {
        // Fetches the full snake app from the server so it can be written into a page on disk.
        val snake = load { repository().loadApp("snake", forceRefresh = true, callback = it) }
        // Saves a HOT page at version 1L whose single row holds the snake app, so the next
        // repository starts with that page on disk.
        HomeCache(cacheDir).savePage("HOT", OpsPage(listOf(OpsRow("old", "", "wrap", "wrap", true, "detail", listOf(snake), true))), 1L)
        val repository = repository()
        // After the preload, the idleUntil waits until search can find the snake app.
        repository.preloadAllApps()
        idleUntil { repository.searchLocal("贪吃蛇").isNotEmpty() }
        // The disk page with the snake game comes first, then the server's page without it.
        val pages = LinkedBlockingQueue<Result<OpsPage>>()
        repository.loadOperations("HOT", false, false) { pages.put(it) }
        // Takes both deliveries: first the disk page, then the server's page.
        repeat(2) { pages.poll(15, TimeUnit.SECONDS)!!.getOrThrow() }
        assertEquals("snake", repository.searchLocal("贪吃蛇").firstOrNull()?.id)
    }

    @Test
    fun appDetailBringsItsRelatedApps() {
        val repository = repository()
        val app = load { repository.loadApp("video", forceRefresh = true, callback = it) }
        // A forced detail load must mark its related apps ready and bring at least two
        // screenshots.
        assertTrue(app.relatedReady && app.screenshots.size >= 2)
        // Related apps share the app's category and never include the app itself.
        assertTrue(app.relatedApps.isNotEmpty() && app.relatedApps.all { it.category == app.category && it.id != "video" })
    }

    @Test
    fun failuresGiveTheMappedErrorText() {
        val repository = repository()
        val missing = result { repository.loadApp("no-such-app", forceRefresh = true, callback = it) }
        // A server error for an unknown id is mapped to the "app not found" text.
        assertEquals("应用不存在", repository.describeError(missing.exceptionOrNull()!!))

        // Points the client at a loopback port where the connection is expected to fail, which
        // maps to the network-failure text.
        StubServer.pointClientAt("http://127.0.0.1:9/")
        val dead = repository()
        val refused = result { dead.loadTabs(callback = it) }
        assertEquals("网络连接失败，请检查网络后重试", dead.describeError(refused.exceptionOrNull()!!))

        NetworkStatus.forceOffline = true
        // When offline, an uncached list fails with the same network-failure text.
        val offline = result { dead.loadCategoryApps("GAME", callback = it) }
        assertEquals("网络连接失败，请检查网络后重试", dead.describeError(offline.exceptionOrNull()!!))
    }
}
