/*
 * Robolectric tests that run store-related tasks through the shared run helper against real
 * storage: metadata files in a temp directory, an in-memory SqlitePersistence, and an AsyncQueue
 * on the main looper. Each test seeds files, rows or shadowed system state, runs a target with a
 * task id, and checks the files written, table row counts or reported events. Repeated scheduled
 * work is driven by advancing the main looper with idle from the sibling test file.
 */
package app.dispatch

import android.content.Context
import android.database.DatabaseUtils
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import async.AsyncQueue
import crashlog.UserMetadata
import local.IndexBackfiller
import local.SqlitePersistence
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import storage.KeyValueStore
import storage.MetadataStore
import java.io.File
import java.util.Properties
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class StoreTasksTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own temp directory and
     * database.
     */
    private val dir = createTempDirectory().toFile()
    private val metadata = UserMetadata("s", MetadataStore(dir))
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A null name gives an in-memory database, so each test starts with empty tables apart from
     * the BUILD_OVERLAYS marker row.
     */
    private val persistence = SqlitePersistence(context, null)
    private val queue = AsyncQueue(Looper.getMainLooper())

    /**
     * Counts every row in the table, with no filter.
     */
    private fun count(table: String) = DatabaseUtils.queryNumEntries(persistence.readableDatabase, table)

    /**
     * Builds one ? placeholder per value, so three values give VALUES (?, ?, ?), and binds the
     * values through execute.
     */
    private fun insert(table: String, vararg values: Any?) =
        persistence.execute("INSERT INTO $table VALUES (${values.joinToString { "?" }})", *values)

    @Test fun userIdPersistedOnlyWhenMarked() {
        // With the user id unmarked, the run must not create s.user.
        run(metadata, 3)
        assertFalse(File(dir, "s.user").exists())
        // Setting the id with the mark on flags it as pending; the next run writes u1 to s.user
        // and clears the mark.
        metadata.userId.set("u1", true)
        run(metadata, 3)
        assertEquals("u1", File(dir, "s.user").readText())
        assertFalse(metadata.userId.isMarked)
    }

    /**
     * Seeds key k=v with the given mark and a pending write, runs the key task, and checks that
     * both the pending write and the mark end cleared, whether or not a file was written.
     */
    private fun keys(isInternal: Boolean, marked: Boolean) = KeyValueStore(metadata, isInternal).apply {
        keysRef.reference.keys["k"] = "v"
        // Setting the same map again changes only the mark.
        keysRef.set(keysRef.reference, marked)
        pendingWrite.set(1)
        run(this, 4)
        assertNull(pendingWrite.get())
        assertFalse(keysRef.isMarked)
    }

    @Test fun customKeysPersistedOnlyWhenMarked() {
        // An unmarked store writes no file; the marked stores write s.keys or s.internal-keys,
        // depending on isInternal.
        keys(false, false)
        assertFalse(File(dir, "s.keys").exists())
        keys(false, true)
        keys(true, true)
        for (name in listOf("s.keys", "s.internal-keys")) {
            val written = File(dir, name).inputStream().use { Properties().apply { load(it) } }
            assertEquals("v", written["k"])
        }
    }

    @Test fun connectivityReportsTransports() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val reported = ArrayList<Any?>()
        // The lambda is the EventSink and collects each reported event in order.
        val monitor = connectivity.ConnectivityMonitor(connectivity.Connectivity(manager)) { reported += it }
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // With Wi-Fi capabilities on the active network, the first run should report [wifi]; after
        // the capabilities are cleared to null, NetworkTypes gives [none].
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        run(monitor, 16)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, null)
        run(monitor, 16)
        assertEquals(listOf(listOf("wifi"), listOf("none")), reported)
    }

    @Test fun backfillIndexesNewDocumentsAndRepeats() {
        insert("remote_documents", "a", "1")
        insert("remote_documents", "b", "2")
        // a is already indexed, so the first run inserts only b, making two entries.
        insert("index_entries", "a", "1")
        val state = scheduling.BackfillState(IndexBackfiller(persistence), queue)
        run(state, 27)
        assertEquals(2L, count("index_entries"))
        // The first run leaves a scheduled repeat in state.task.
        assertNotNull(state.task)
        insert("remote_documents", "c", "3")
        // One millisecond short of BACKFILL_DELAY, the repeat has not run, so c stays unindexed;
        // the last millisecond triggers it and the count reaches 3.
        idle(IndexBackfiller.BACKFILL_DELAY - 1)
        assertEquals(2L, count("index_entries"))
        idle(1)
        assertEquals(3L, count("index_entries"))
    }

    @Test fun garbageCollectionRemovesUnreferencedAndRepeats() {
        insert("remote_documents", "a", "1")
        insert("remote_documents", "b", "2")
        // Row (u, 1, a, x) makes a mutation refer to a, so the first collection removes only b.
        insert("mutations", "u", 1, "a", "x")
        val state = holders.GcStateHolder(local.LocalStore(persistence), local.GarbageCollector(), queue)
        run(state, 28)
        assertEquals(1L, count("remote_documents"))
        assertTrue(state.hasRun)
        insert("remote_documents", "c", "3")
        // After GC_DELAY the repeat also removes c, which no mutation refers to, leaving only a.
        idle(local.GarbageCollector.GC_DELAY)
        assertEquals(1L, count("remote_documents"))
    }

    @Test fun overlaysBuiltOnceFromBatchesInOrder() {
        insert("mutation_queues", "u")
        // The rows are inserted out of batch order; getMutationQueue sorts them, so batch 1 {a=x,
        // b=z} applies before batch 2 {a=y}.
        insert("mutations", "u", 2, "a", "y")
        insert("mutations", "u", 1, "a", "x")
        insert("mutations", "u", 1, "b", "z")
        val migration = migration.OverlayMigration(persistence)
        run(migration, 99)
        val overlays = HashMap<String, String>()
        persistence.query("SELECT path, value FROM document_overlays WHERE uid = ?", "u")
            .forEachRow { overlays[it.getString(0)] = it.getString(1) }
        // a takes y from the later batch, and b keeps z from batch 1.
        assertEquals(mapOf("a" to "y", "b" to "z"), overlays)
        // The migration removes the BUILD_OVERLAYS marker once it is done.
        assertEquals(0L, count("data_migrations"))
        // The second run adds no rows, so the count stays at the two from the first run;
        // saveOverlays alone would insert duplicates.
        run(migration, 99)
        assertEquals(2L, count("document_overlays"))
    }
}
