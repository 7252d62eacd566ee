/*
 * Keeps local document state in a SQLite database: remote documents, per-user mutations, the
 * overlays built from those mutations, and index entries. SqlitePersistence creates the tables and
 * hands out per-user caches and queues. RemoteDocumentCache reads documents by path, OverlayCache
 * writes overlays, and getMutationQueue groups mutation rows into batches inside a RunnerState.
 * IndexBackfiller copies remote documents that lack index entries, and GarbageCollector deletes
 * remote documents that no mutation names. Both run their SQL on the writable database directly,
 * and their delay constants set the intervals between repeated runs.
 */
package local

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import auth.User
import core.RunnerState
import mutation.MutationBatch
import java.util.function.Consumer
import java.util.function.Supplier

/**
 * The schema version is fixed at 1 and no cursor factory is given. A null name, as in the tests,
 * opens an in-memory database that lasts only as long as this helper.
 */
class SqlitePersistence(context: Context, name: String?) : SQLiteOpenHelper(context, name, null, 1) {
    @JvmField val remoteDocumentCache = RemoteDocumentCache(this)

    override fun onCreate(db: SQLiteDatabase) {
        // Each entry is a table name with its columns. The columns have no types, which SQLite
        // permits, so a column can hold values of any type.
        for (table in listOf(
            "data_migrations(migration_name)", "mutation_queues(uid)", "mutations(uid, batch_id, path, value)",
            "remote_documents(path, value)", "document_overlays(uid, path, value)", "index_entries(path, value)",
        )) {
            db.execSQL("CREATE TABLE $table")
        }
        // A new database starts with the BUILD_OVERLAYS marker row; the migration test expects
        // this table to be empty once the overlay migration has run.
        db.execSQL("INSERT INTO data_migrations VALUES (?)", arrayOf("BUILD_OVERLAYS"))
    }

    /**
     * With the version fixed at 1, SQLiteOpenHelper never reaches a newer version to upgrade to.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun query(sql: String, vararg args: String) = Query(sql, args)

    /**
     * Arguments are bound as parameters, so nulls and numbers go in without quoting.
     */
    fun execute(sql: String, vararg args: Any?) = writableDatabase.execSQL(sql, args)

    // Runs the body in one SQLite transaction, rolled back if it throws.
    fun <T> runTransaction(label: String, body: Supplier<T>): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // also marks success only after body has returned. The value is still returned, and
            // the finally block then commits.
            return body.get().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    fun getIndexManager(user: User) = IndexManager(user.uid)

    fun getOverlayCache(user: User) = OverlayCache(this, user.uid)

    fun getMutationQueue(user: User, indexManager: IndexManager): RunnerState {
        // A LinkedHashMap keeps batch ids in the ascending order the query returns them. Example:
        // rows (2,a,y), (1,a,x) and (1,b,z) give batches [{a=x, b=z}, {a=y}].
        val batches = LinkedHashMap<Long, HashMap<String, String?>>()
        query("SELECT batch_id, path, value FROM mutations WHERE uid = ? ORDER BY batch_id", user.uid).forEachRow {
            // Rows that share a batch id fill one map; if a path repeats within a batch, the row
            // read last wins.
            batches.getOrPut(it.getLong(0)) { HashMap() }[it.getString(1)] = it.getString(2)
        }
        return RunnerState(null, null, null, batches.values.map { MutationBatch(it) })
    }

    inner class Query(private val sql: String, private val args: Array<out String>) {
        fun open(): Cursor = readableDatabase.rawQuery(sql, args)

        /**
         * use closes the cursor after the last row, or when the consumer throws. Each consumer
         * call sees the same cursor, moved one row forward.
         */
        fun forEachRow(consumer: Consumer<Cursor>) = open().use { while (it.moveToNext()) consumer.accept(it) }
    }
}

class RemoteDocumentCache(private val persistence: SqlitePersistence) {
    /**
     * Runs one query per path. A path with no row maps to null, and each path must be a String or
     * the cast throws ClassCastException.
     */
    fun getAll(paths: Set<Any?>): Map<String, String?> = paths.associate { path ->
        var value: String? = null
        persistence.query("SELECT value FROM remote_documents WHERE path = ?", path as String).forEachRow { value = it.getString(0) }
        path to value
    }
}

class OverlayCache(private val persistence: SqlitePersistence, @JvmField val uid: String) {
    /**
     * Each entry becomes a new row and nothing is deleted first, so saving a path twice leaves two
     * rows for it.
     */
    fun saveOverlays(overlays: Map<String, String?>) = overlays.forEach { (path, value) ->
        persistence.execute("INSERT INTO document_overlays VALUES (?, ?, ?)", uid, path, value)
    }
}

class IndexManager(@JvmField val uid: String)

/**
 * Consumer that sets found[0] when a row's first column is BUILD_OVERLAYS, and otherwise leaves it
 * as it was.
 */
class MigrationRowCheck(private val found: Array<Boolean>, @JvmField val taskId: Int) : Consumer<Cursor> {
    override fun accept(cursor: Cursor) {
        if (cursor.getString(0) == "BUILD_OVERLAYS") found[0] = true
    }
}

/**
 * In backfill, the NOT IN subquery skips paths already in index_entries, and executeUpdateDelete
 * returns the number of rows inserted. Example: remote documents a and b, with a already indexed,
 * inserts one row for b. A null path in index_entries makes NOT IN match nothing.
 */
class IndexBackfiller(@JvmField val persistence: SqlitePersistence) {
    // Indexes the remote documents that have no entry yet and returns how many.
    fun backfill() = persistence.writableDatabase.compileStatement(
        "INSERT INTO index_entries SELECT path, value FROM remote_documents WHERE path NOT IN (SELECT path FROM index_entries)",
    ).executeUpdateDelete()

    companion object {
        // One minute in milliseconds. The test sees no repeat backfill after 59,999 ms and sees
        // one after 60,000 ms.
        const val BACKFILL_DELAY = 60_000L
    }
}

/**
 * collect's subquery has no uid filter, so a mutation from any user keeps its path. delete's row
 * count becomes documentsRemoved.
 */
class GarbageCollector {
    // Removes the remote documents that no pending mutation writes.
    fun collect(localStore: LocalStore) = GcResults(
        localStore.persistence.writableDatabase.delete("remote_documents", "path NOT IN (SELECT path FROM mutations)", null),
    )

    companion object {
        // Five minutes in milliseconds, the interval the garbage-collection test advances before
        // it checks the repeat.
        const val GC_DELAY = 300_000L
    }
}

class GcResults(@JvmField val documentsRemoved: Int)

class LocalStore(@JvmField val persistence: SqlitePersistence)
