/*
 * Runs one of many small actions on a single target object, with the constructor's taskId choosing
 * which action and the branch casting target to the type it needs. Most branches are one call.
 * Others read a marked reference under a lock, clear the mark, and then write outside the lock.
 * Branches 27 and 28 end by enqueueing a fresh TaskDispatcher with their own id, so each pass
 * schedules the next one. Branch 5 reposts its owner's cleanup task in the same way.
 */
package app.dispatch

import holders.GcStateHolder
import holders.StreamStateHolder

import transport.PendingAction
import transport.ChannelCloser

import scheduling.BackfillState
import scheduling.ProxyState

import android.net.ConnectivityManager
import android.os.HandlerThread
import android.widget.Toast

import com.google.android.gms.tasks.Task

import io.flutter.embedding.engine.FlutterJNI

import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

/**
 * target must be an instance of whatever type the chosen branch casts it to; a mismatched pairing
 * throws ClassCastException when run() executes, not at construction.
 */
class TaskDispatcher(@JvmField val target: Any, @JvmField val taskId: Int) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> {
                val this_ = target as IdleTimer
                // The flag is raised only once the counter reaches the threshold (299999 leaves it
                // alone, 300000 sets ready). The counter then restarts from zero, so the next flag
                // needs a fresh climb.
                if (this_.elapsedMillis >= 300000L) {
                    (this_.state.holder as IdleTarget).ready = true
                    this_.elapsedMillis = 0L
                }
            }
            1 -> target as remote.StreamCall
            2 -> (target as render.FrameScheduler).scheduleFrame()
            3 -> {
                // Persists the user id only if it changed since the last write
                val metadata = target as crashlog.UserMetadata
                // The mark bit says whether the user id changed. Reading the value and clearing
                // the mark in one synchronized block means a change is never seen twice or cleared
                // unread.
                val userIdRef = metadata.userId as AtomicMarkableReference<String?>
                var userId: String? = null
                var changed = false
                synchronized(userIdRef) {
                    if (userIdRef.isMarked) {
                        userId = userIdRef.reference
                        // The same value is stored back with the mark cleared, so another run
                        // finds nothing to write until the id is marked again.
                        userIdRef.set(userId, false)
                        changed = true
                    }
                }
                if (changed) {
                    // The write happens outside the lock, so slow storage does not hold up threads
                    // that update the user id.
                    metadata.store.writeUserData(metadata.sessionId, userId)
                }
            }
            4 -> {
                // Persists a snapshot of the custom keys only if they changed since the last write
                val keyStore = target as storage.KeyValueStore
                (keyStore.pendingWrite as AtomicReference<Any?>).set(null)
                var snapshot: Map<String, String>? = null
                synchronized(keyStore) {
                    val keysRef = keyStore.keysRef as AtomicMarkableReference<storage.KeysMap>
                    if (keysRef.isMarked) {
                        val current = keysRef.reference
                        synchronized(current) {
                            // The keys are copied into a new HashMap under the map's own lock,
                            // then wrapped unmodifiable. Later edits to current.keys therefore
                            // cannot alter what gets written.
                            snapshot = Collections.unmodifiableMap(HashMap(current.keys))
                        }
                        keysRef.set(keysRef.reference, false)
                    }
                }
                snapshot?.let { keys ->
                    val metadata = keyStore.userMetadata as crashlog.UserMetadata
                    // The write runs outside both locks. If the mark was clear, snapshot stays
                    // null and nothing is written.
                    metadata.store.writeKeyData(metadata.sessionId, keys, keyStore.isInternal)
                }
            }
            5 -> {
                // Drains collected references, asks the Dart side to drop them, then reschedules itself
                val manager = target as webview.InstanceManager
                if (!manager.stopped) {
                    // The loop polls until the reference queue is empty, so one run handles every
                    // reference collected since the last pass.
                    while (true) {
                        val reference = manager.referenceQueue.poll() as webview.TrackedReference? ?: break
                        val identifier = manager.identifiers.remove(reference)
                        // References with no recorded identifier are skipped. For the others, both
                        // instance maps drop the entry before the Dart side is told to remove its
                        // strong reference.
                        if (identifier != null) {
                            manager.weakInstances.remove(identifier)
                            manager.strongInstances.remove(identifier)
                            val listener = manager.finalizationListener
                            val callback = webview.RemovalCallback(identifier, 0)
                            val api = listener.api as webview.PigeonApi
                            val codec = webview.PigeonApi.codec.value as messaging.MessageCodec
                            val messenger = api.messenger
                            bridge.Bridge(
                                messenger,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                codec,
                                null,
                            ).send(util.Helpers.singletonList(identifier), ReplyHandler(callback, 11))
                        }
                    }
                    // Rescheduling happens only while the manager is not stopped. Once stopped,
                    // the cycle ends after the current pass.
                    manager.handler.postDelayed(manager.cleanupTask, manager.cleanupInterval)
                }
            }
            6 -> countDown()
            7 -> ((target as ResourceHolder).toast as Toast?)?.show()
            8 -> (target as HandlerThread).quit()
            9 -> {
                val watcher = target as transport.StreamWatcher
                val holder = watcher.holder
                // The holder is shut down only if its state is neither cancelled nor closed.
                // pending is cleared in every case, even when holder is null.
                if (holder != null) {
                    val state = holder.state as StreamStateHolder
                    if (!state.cancelled && !state.closed) {
                        holder.shutdown()
                    }
                }
                watcher.pending = null
            }
            10 -> (target as ChannelCloser).close()
            11 -> {
                val runner = (target as PendingAction).runner
                // The runner's work does not run here; it is handed to the runner's executor as a
                // RunnerTask with id 13.
                runner.executor.execute(actions.RunnerTask(runner, 13))
            }
            12 -> (target as loading.LoadController).start()
            13 -> ((target as chain.ChainLink).next as chain.ChainLink).trigger()
            14 -> {
                val item = target as work.WorkItem
                val task = webview.IndexedRunnable(item, 23)
                (item.executor as serial.SerialExecutor).execute(task)
            }
            15 -> {
                val executors = target as crypto.ExecutorQueue
                // Entries run in order from the front of the list. The loop stops when the list is
                // empty or a blocker is set, and it checks for a blocker before each entry.
                while (executors.pending.isNotEmpty() && executors.blocker == null) {
                    val head = executors.pending.get(0)
                    head.action.run()
                    // The head is removed only after its action returns. If an action sets
                    // blocker, that entry is still removed and the loop then stops.
                    executors.pending.removeAt(0)
                }
            }

            16 -> {
                val this_ = target as connectivity.ConnectivityMonitor
                val channel = this_.sink
                val cm = this_.source.manager as ConnectivityManager
                // activeNetwork and its capabilities can both be null. The result is passed
                // unchecked to NetworkTypes.fromCapabilities, and its answer goes to the sink.
                val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                channel.success(NetworkTypes.fromCapabilities(networkCapabilities))
            }
            17 -> {
                val this_ = target as credentials.CredentialCallback
                this_.onResult(null)
            }
            18 -> {
                val this_ = target as playback.PlaybackController
                this_.listener.notifyChanged()
            }
            19 -> {
                val this_ = target as playback.PlaybackTracker
                this_.pendingCount--
            }
            20 -> {
                val this_ = target as creation.CreateCredentialController
                this_.callback().onError(credentialerrors.UnknownCredentialException("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."))
            }
            21 -> {
                val this_ = target as retrieval.GetCredentialController
                this_.callback().onError(credentialerrors.UnknownCredentialException("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."))
            }
            22 -> (((target as ProxyState).engineState as engine.FlutterEngineState).flutterJni as FlutterJNI).prefetchDefaultFontManager()
            23 -> {
                val this_ = target as core.RunnerState
                val remoteStore = this_.remoteStore as remote.RemoteStore
                val datastore = remoteStore.datastore
                // Each run builds a new Transaction on the remote store's datastore and hands it
                // to the update function.
                val newTransaction = transaction.Transaction(datastore)

                val task = (this_.updateFunction as functions.UpdateFunction).apply(newTransaction) as Task<Any?>
                // The completion callback receives this runner state and the same transaction, and
                // it runs on the async queue's executor.
                task.addOnCompleteListener(
                    (this_.asyncQueue as async.AsyncQueue).executor,
                    transaction.TransactionCallback(0, this_, newTransaction),
                )
            }
            24 -> {
                val this_ = target as androidx.lifecycle.ProcessLifecycleOwner
                val registry = this_.registry
                // ON_PAUSE is sent only when no activity is resumed, and pauseSent records that.
                // ON_STOP follows only if none is started either, after which stopSent is set.
                if (this_.resumedCounter == 0) {
                    this_.pauseSent = true
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                }
                // pauseSent may have been set by an earlier run. So ON_STOP can follow here even
                // when this run sent no ON_PAUSE, as long as no activity is started.
                if (this_.startedCounter == 0 && this_.pauseSent) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                    this_.stopSent = true
                }
            }
            25 -> {
                val service = target as drawing.DrawnReporter
                service.onDrawn?.run()
                // The callback is cleared after it runs, so each assigned onDrawn runs at most
                // once.
                service.onDrawn = null
            }
            26 -> drawing.DrawTracker.notifyDrawn(target as drawing.DrawTracker)
            27 -> {
                // Runs one backfill pass and schedules the next one
                val backfill = target as BackfillState
                val backfiller = backfill.backfiller as local.IndexBackfiller
                val operation = transaction.Operation(backfiller, 2)
                // runTransaction returns the number of documents written, which is logged at level
                // 1.
                val written = backfiller.persistence.runTransaction("Backfill Indexes", operation) as Int
                util.Helpers.log(1, "IndexBackfiller", "Documents written: %s", written)
                // The handle of the next delayed pass is kept in backfill.task. That pass is a new
                // dispatcher with the same target and id 27, so each pass schedules its successor.
                backfill.task = (backfill.queue as async.AsyncQueue).enqueueAfterDelay(
                    async.TimerId.INDEX_BACKFILL,
                    local.IndexBackfiller.BACKFILL_DELAY,
                    TaskDispatcher(backfill, 27),
                )
            }
            28 -> {
                // Runs one garbage collection pass and schedules the next one
                val scheduler = target as GcStateHolder
                val localStore = scheduler.localStore as local.LocalStore
                val collector = scheduler.collector as local.GarbageCollector
                val collect = callables.BoundCall(8, localStore, collector)
                val results = localStore.persistence.runTransaction("Collect garbage", collect) as local.GcResults
                // hasRun is set only after the transaction returns. If the collection throws, the
                // flag stays unchanged and no next pass is enqueued.
                scheduler.hasRun = true
                scheduler.task = (scheduler.queue as async.AsyncQueue).enqueueAfterDelay(
                    async.TimerId.GARBAGE_COLLECTION,
                    local.GarbageCollector.GC_DELAY,
                    TaskDispatcher(scheduler, 28),
                )
            }
            else -> {
                // Builds document overlays for every user once, if that migration is still pending
                val persistence = (target as migration.OverlayMigration).persistence as local.SqlitePersistence
                // A one-element array lets the row callback record a result that this method can
                // read afterwards.
                val migrationPending = arrayOf(false)
                persistence
                    .query("SELECT migration_name FROM data_migrations")
                    .forEachRow(local.MigrationRowCheck(migrationPending, 1))
                if (migrationPending[0]) {
                    // A HashSet holds each uid once, and the query already asks for distinct
                    // values.
                    val uids = HashSet<String>()
                    persistence
                        .query("SELECT DISTINCT uid FROM mutation_queues")
                        .open()
                        .use { cursor ->
                            while (cursor.moveToNext()) {
                                uids.add(cursor.getString(0))
                            }
                        }

                    uids
                        .forEach { uid ->
                            val user = auth.User(uid)
                            val mutationQueue =
                                persistence.getMutationQueue(
                                    user,
                                    persistence.getIndexManager(user),
                                )
                            val keys = HashSet<Any?>()
                            // Every key touched by any pending batch of this user is gathered, so
                            // overlays are rebuilt for all documents those mutations affect.
                            for (batch in mutationQueue.allBatches()) {
                                keys.addAll(batch.keys())
                            }
                            val overlayCache =
                                persistence.getOverlayCache(user)
                            val indexManager =
                                persistence.getIndexManager(user)
                            val remoteDocuments = persistence.remoteDocumentCache
                            // Overlays are recalculated from the remote documents for the gathered
                            // keys, using this user's mutation queue, overlay cache and index
                            // manager.
                            bridge.Bridge(
                                    remoteDocuments,
                                    mutationQueue,
                                    overlayCache,
                                    indexManager,
                                )
                                .recalculate(
                                    remoteDocuments.getAll(keys),
                                )
                        }

                    // The BUILD_OVERLAYS row is deleted only after every user has been processed.
                    // If any step throws first, the row remains and the migration still counts as
                    // pending.
                    persistence.execute(
                        "DELETE FROM data_migrations WHERE migration_name = ?",
                        "BUILD_OVERLAYS",
                    )
                }
            }
        }
    }

    /**
     * Decrement the number of pending async operations by one.
     *
     * <p>
     * If the number of pending async operations goes to 0, the gate is finished.
     * If the count drops below 0, an error is recorded instead.
     */
    private fun countDown() {
        // Worked example: remaining 2 becomes 1 and returns, 1 becomes 0 and finishes the gate,
        // and 0 becomes -1 and records an IllegalStateException.
        val this_ = target as sync.CountDownGate
        synchronized(this_.lock) {
            // Once the gate is done, further calls change nothing, not even the counter.
            if (!this_.done) {
                val remaining = --this_.remaining
                if (remaining > 0L) {
                    return
                }
                if (remaining < 0L) {
                    val error = IllegalStateException()
                    synchronized(this_.lock) {
                        this_.error = error
                    }
                    return
                }
                this_.finish()
                return
            }
        }
    }
}
