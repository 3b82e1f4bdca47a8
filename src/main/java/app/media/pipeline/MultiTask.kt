/*
 * Builds many unrelated pipeline helpers from one class: each constructor fixes `kind` and fills
 * the four untyped slots `first` to `fourth` with the state that kind needs. The methods cast
 * those slots to the types they expect, so a method works only on an instance made by the
 * constructor that stores those types; on any other instance a cast fails with a
 * ClassCastException. `onAuthenticated`, `onError` and `parseSubtitles` branch on `kind` to pick
 * between layouts. Some methods also write slots they read later, such as the permission caches,
 * the lazily created inflater and the per-call output map in `buildOutputs`. The companion holds
 * one lazily created shared instance of kind 0.
 */
package app.media.pipeline

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.metrics.LogSessionId
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import java.util.Random
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.zip.Inflater
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One concrete type serves several callback and factory roles. Which overridden method is
 * meaningful depends on which constructor built the instance, because every method reads its
 * inputs from the shared slots.
 */
class MultiTask : inject.InstanceFactory, encoding.EncodingListener, subtitles.CueParser,
    securestorage.ResultCallback, ciphers.DataCipher, transform.LoaderFactory {

    /**
     * Set once by every constructor. It selects the branch taken in the methods that switch on it,
     * and it records which slot layout the instance holds.
     */
    @JvmField
    val kind: Int

    /**
     * The four slots are public plain fields, so other code can read and replace them directly.
     * Their meaning changes with `kind`, and each constructor documents its own assignment order.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    /**
     * Sets only the kind and leaves all four slots null. The ignored Boolean only separates this
     * overload from `constructor(kind: Int)`, which fills the slots.
     */
    constructor(kind: Int, unused: Boolean) {
        this.kind = kind
    }

    /**
     * Stores the four values in slot order. The getter-based `get()` and `createLoader` read all
     * four slots, so they expect an instance whose slots were filled this way or by the reordered
     * overload below.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Same slot filling, but it takes `fourth` as the first argument. The trailing Boolean keeps
     * its signature apart from the five-argument overload above, which has the same parameter
     * types.
     */
    constructor(fourth: Any?, first: Any?, second: Any?, third: Any?, kind: Int, unused: Boolean) {
        this.kind = kind
        this.fourth = fourth
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Kind 11: resolves the audio and video tracks of a set of sources once, at construction.
     * Afterwards `second` holds the statuses, `third` the output formats, and `fourth` only the
     * statuses that are active. Each pair is built in (video, audio) order.
     */
    constructor(strategyPair: trackdata.TrackPair, sourcePair: trackdata.TrackSources) {
        this.kind = 11
        val logger = diagnostics.TagLogger(1, "Tracks", false)
        // This must happen before the `resolveTrack` calls: `resolveTrack` logs through `first`
        // cast to the logger type, and a null slot would make that cast throw.
        first = logger
        val (audioFormat, audioStatus) = resolveTrack(
            tracks.TrackType.AUDIO,
            trackutils.TrackAccess.audioOf(strategyPair) as strategies.TrackStrategy,
            trackutils.TrackAccess.audioListOf(sourcePair) as List<*>?
        )
        val (videoFormat, videoStatus) = resolveTrack(
            tracks.TrackType.VIDEO,
            trackutils.TrackAccess.videoOf(strategyPair) as strategies.TrackStrategy,
            trackutils.TrackAccess.videoListOf(sourcePair) as List<*>?
        )
        val statuses = trackdata.TrackPair(videoStatus, audioStatus)
        second = statuses
        third = trackdata.TrackPair(videoFormat, audioFormat)
        logger.info(
            "init: videoStatus=$videoStatus, resolvedVideoStatus=${trackutils.TrackAccess.videoOf(statuses)}, videoFormat=$videoFormat"
        )
        logger.info(
            "init: audioStatus=$audioStatus, resolvedAudioStatus=${trackutils.TrackAccess.audioOf(statuses)}, audioFormat=$audioFormat"
        )
        val resolvedVideo = trackutils.TrackAccess.videoOf(statuses)
        // An inactive status is replaced by null. For example, an inactive video status with an
        // active audio status gives `fourth = TrackPair(null, audio)`.
        val activeVideo = if (!(resolvedVideo as tracks.TrackStatus).isActive()) null else resolvedVideo
        val resolvedAudio = trackutils.TrackAccess.audioOf(statuses)
        val activeAudio = if ((resolvedAudio as tracks.TrackStatus).isActive()) resolvedAudio else null
        fourth = trackdata.TrackPair(activeVideo, activeAudio)
    }

    /**
     * Kind 9: holds the scope in `first`, the consumer in `second`, an unbounded pipe (capacity
     * `Int.MAX_VALUE`) in `third` and a token in `fourth`.
     */
    constructor(scope: jobs.Scope, onComplete: datastore.ScopeHook, consumer: datastore.MessageConsumer) {
        this.kind = 9
        first = scope
        second = consumer
        third = pipes.Pipes.create(Int.MAX_VALUE, null, null, 6)
        fourth = channels.Token(11)
        // A completion hook is registered only when the scope's context carries a job. Without
        // one, nothing runs `onComplete`. The cast assumes that job is a `jobs.JobImpl`.
        val job = scope.context().get(jobs.JobKey.KEY) as jobs.Job?
        if (job != null) {
            val hook = datastore.CompletionHook(onComplete, this)
            (job as jobs.JobImpl).onCompletion(hook)
        }
    }

    @Throws(
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Kind 28: loads or creates a 256-bit AES data key that is stored only in wrapped form, for
     * use by `encrypt`, `decrypt` and `deleteKey`. Slots: `first` is the preferences name,
     * `second` the GCM cipher, `third` the random source, and `fourth` the unwrapped key.
     */
    constructor(context: Context, cipher: Cipher?, options: securestorage.StorageOptions) {
        this.kind = 28
        val preferencesName = options.preferencesName()
        first = preferencesName
        val random = SecureRandom()
        third = random
        // A caller-supplied cipher must already be initialised for the branch that follows. It
        // must be in decrypt mode when a wrapped key is stored, or in encrypt mode when none is,
        // because both branches call `doFinal` on it directly.
        var keyCipher = cipher
        // The file name comes from the options, so each options set has its own stored key.
        val sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val stored = sharedPreferences.getString("BVGqbjeMtyjY0rCRpg3O2UKPiclYoIQYtV4RxXVVrcE0mIIryRXOQOhSOEPdI", null)
        if (keyCipher == null) {
            // Without a passed-in cipher, the location's key cipher is initialised for the branch
            // below: unwrapping a stored key, or wrapping a new one.
            keyCipher = ciphers.CipherKind.AES_GCM_NoPadding.factory.create(context, options)
                .initCipher(context, if (stored != null) Cipher.DECRYPT_MODE else Cipher.ENCRYPT_MODE)
        }
        val keySpec: SecretKeySpec
        if (stored != null) {
            // Unwrapping with the wrong key cipher fails in `doFinal`, and the exception leaves
            // the constructor. No new key is generated in that case, so the stored value is kept.
            val keyBytes = keyCipher!!.doFinal(Base64.decode(stored, Base64.DEFAULT))
            keySpec = SecretKeySpec(keyBytes, "AES")
        } else {
            // No stored key yet: generate one and keep it wrapped by keyCipher
            val keyBytes = ByteArray(32)
            random.nextBytes(keyBytes)
            keySpec = SecretKeySpec(keyBytes, "AES")
            val wrapped = keyCipher!!.doFinal(keyBytes)
            val editor = sharedPreferences.edit()
            editor.putString(
                "BVGqbjeMtyjY0rCRpg3O2UKPiclYoIQYtV4RxXVVrcE0mIIryRXOQOhSOEPdI",
                Base64.encodeToString(wrapped, Base64.DEFAULT)
            )
            // `apply` commits to memory at once and writes to disk in the background. The new key
            // is usable right away even if the write has not finished.
            editor.apply()
        }
        fourth = keySpec
        // The cipher is created but not initialised here. `encrypt` and `decrypt` initialise it
        // with the key in `fourth` and a fresh parameter spec on every call.
        second = Cipher.getInstance("AES/GCM/NoPadding")
    }

    /**
     * Kind 19: wraps the given executor in a serial executor, so tasks submitted through `first`
     * or the dispatcher in `second` run one after another. `third` posts to the main thread.
     */
    constructor(executor: ExecutorService) {
        this.kind = 19
        third = Handler(Looper.getMainLooper())
        fourth = codecs.BoundTask(3, this)
        val serialExecutor = executors.SerialExecutor(executor)
        first = serialExecutor
        second = jobs.DispatcherUtil.fromExecutor(serialExecutor)
    }

    /**
     * Kind 21 keeps the application context and fills `fourth` with default capabilities only when
     * no context is given. Every other kind keeps the context as passed, plus a main-thread
     * handler. `composeVideo` relies on that layout for its context and progress posting.
     */
    constructor(context: Context?, kind: Int) {
        this.kind = kind
        when (kind) {
            21 -> {
                first = context?.applicationContext
                third = audiocaps.DeviceInfo.NONE
                if (context == null) fourth = audiocaps.Capabilities.DEFAULT
            }
            else -> {
                first = context
                second = Handler(Looper.getMainLooper())
            }
        }
    }

    /**
     * Kind 23: reads the text header in `header[0]` for the palette and plane size used by the
     * `parseSubtitles` default branch. Any other header entries are ignored, and lines with other
     * prefixes are skipped.
     */
    constructor(header: List<ByteArray>) {
        this.kind = 23
        first = util.ByteReader()
        second = util.ByteReader()
        val parsed = vobsub.SpuState()
        third = parsed
        val text = String(header[0], StandardCharsets.UTF_8).trim()
        for (line in text.split("\\r?\\n".toRegex())) {
            if (line.startsWith("palette: ")) {
                // Each comma-separated entry is parsed as hex. For example, "palette: 000000,
                // ffffff" gives `[0x000000, 0xffffff]`. A bad entry is logged and stored as 0, so
                // the palette keeps one slot per listed entry. A later palette line replaces an
                // earlier one.
                val parts = line.substring("palette: ".length).split(",")
                parsed.palette = IntArray(parts.size)
                for (i in parts.indices) {
                    parsed.palette!![i] = try {
                        Integer.parseInt(parts[i].trim(), 16)
                    } catch (e: RuntimeException) {
                        util.MediaLog.warnFailure("VobsubParser", "Parsing color failed", e)
                        0
                    }
                }
            } else if (line.startsWith("size: ")) {
                // For example, "size: 720x480" gives a plane of 720 by 480 and sets `hasPlane`. A
                // line with other than two parts, or with a non-decimal part, leaves `hasPlane` as
                // it was. Without `hasPlane`, `parseSubtitles` skips every packet.
                val sizeParts = line.substring("size: ".length).trim().split("x")
                if (sizeParts.size != 2) {
                    util.MediaLog.warn("VobsubParser", "Ignoring malformed IDX size line: '$line'")
                } else {
                    try {
                        parsed.planeWidth = Integer.parseInt(sizeParts[0])
                        parsed.planeHeight = Integer.parseInt(sizeParts[1])
                        parsed.hasPlane = true
                    } catch (e: RuntimeException) {
                        util.MediaLog.warnFailure("VobsubParser", "Parsing IDX failed", e)
                    }
                }
            }
        }
    }

    /**
     * Kind 7: a named message channel. `writeAsync` and `fetchAsync` read the name from `first`,
     * the host from `second`, the codec from `third` and the optional task queue from `fourth`.
     */
    constructor(host: messaging.MessageChannelHost, name: String, codec: messaging.MessageCodec, taskQueue: queues.TaskQueue?) {
        this.kind = 7
        second = host
        first = name
        third = codec
        fourth = taskQueue
    }

    constructor(
        cameraRepository: camera.CameraRegistry,
        cameraCoordinator: coordination.Coordinator,
        useCaseConfigFactory: coordination.ConfigFactory,
        streamSpecsCalculator: futures.IndexedCallback
    ) {
        // Kind 4 only stores its four collaborators; nothing in the methods shown reads this
        // layout.
        this.kind = 4
        first = cameraRepository
        second = cameraCoordinator
        third = useCaseConfigFactory
        fourth = streamSpecsCalculator
    }

    /**
     * Kind 12: builds a lookup over the metadata list. `second` receives each entry's codepoint as
     * UTF-16 in two chars per entry, and the trie in `third` receives every entry. `fourth` keeps
     * the typeface.
     */
    constructor(typeface: Typeface, metadataList: metadata.MetadataList) {
        this.kind = 12
        fourth = typeface
        first = metadataList
        third = emoji.TrieNode(1024)
        // Number of entries in the metadata vector (field 6)
        val listOffset = metadataList.fieldOffset(6)
        // `fieldOffset` returning 0 means the field is absent, so the length is 0. Otherwise the
        // int at field offset plus table position is a relative offset to the vector. Adding it
        // back gives the vector start, whose first int is the element count.
        val listLength = if (listOffset != 0) {
            val vectorField = listOffset + metadataList.tablePosition
            val vectorStart = metadataList.buffer.getInt(vectorField) + vectorField
            metadataList.buffer.getInt(vectorStart)
        } else {
            0
        }
        second = CharArray(listLength * 2)
        val countOffset = metadataList.fieldOffset(6)
        val entryCount = if (countOffset != 0) {
            val vectorField = countOffset + metadataList.tablePosition
            val vectorStart = metadataList.buffer.getInt(vectorField) + vectorField
            metadataList.buffer.getInt(vectorStart)
        } else {
            0
        }
        for (index in 0 until entryCount) {
            val entry = emoji.GlyphEntry(this, index)
            val idTable = entry.table()
            val idOffset = idTable.fieldOffset(4)
            val codepoint = if (idOffset != 0) idTable.buffer.getInt(idOffset + idTable.tablePosition) else 0
            // Entry `index` is written at chars `index*2` and `index*2+1`. A supplementary
            // codepoint fills both chars. A codepoint in the basic plane fills only the first,
            // leaving the second as it was allocated (0).
            Character.toChars(codepoint, second as CharArray, index * 2)
            val lengthTable = entry.table()
            val lengthOffset = lengthTable.fieldOffset(16)
            val codepointsLength = if (lengthOffset != 0) {
                val vectorField = lengthOffset + lengthTable.tablePosition
                val vectorStart = lengthTable.buffer.getInt(vectorField) + vectorField
                lengthTable.buffer.getInt(vectorStart)
            } else {
                0
            }
            // An entry with no codepoints fails here with an argument exception, which aborts
            // construction of the whole lookup.
            checks.Checks.requireArgument("invalid metadata codepoint length", codepointsLength > 0)
            val rangeTable = entry.table()
            val rangeOffset = rangeTable.fieldOffset(16)
            val rangeLength = if (rangeOffset != 0) {
                val vectorField = rangeOffset + rangeTable.tablePosition
                val vectorStart = rangeTable.buffer.getInt(vectorField) + vectorField
                rangeTable.buffer.getInt(vectorStart)
            } else {
                0
            }
            (third as emoji.TrieNode).put(entry, 0, rangeLength - 1)
        }
    }

    /**
     * Kind 13: the surface-processor node used by `buildOutputs`, `linkOutput` and `release`.
     * `first` is a name used only in log lines.
     */
    constructor(cameraHandle: camera.CameraHandle, processor: processing.SurfaceProcessor, name: String) {
        this.kind = 13
        third = cameraHandle
        second = processor
        first = name
    }

    /**
     * Kind 17 prepares two byte readers and the segment state for the first `parseSubtitles`
     * branch. Kind 22 prepares the block maps, memo and random source for `pickWeighted` and
     * `filterUnblocked`. Kind 27 prepares metadata for `addMetadata`. Every other kind gets only a
     * deque in `fourth`.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            17 -> {
                first = util.ByteReader()
                second = util.ByteReader()
                third = pgs.SegmentState()
            }
            22 -> {
                val rng = Random()
                third = HashMap<Any?, Any?>()
                fourth = rng
                first = HashMap<Any?, Any?>()
                second = HashMap<Any?, Any?>()
            }
            // The orientation starts at 0 and the extra-data set starts empty. `second`, the
            // position, stays null until `addMetadata` receives one.
            27 -> {
                first = mp4.OrientationData(0)
                third = HashSet<Any?>()
                // seconds since 1904-01-01
                val nowSec = System.currentTimeMillis() / 1000L + 2082844800L
                // Creation and modification times both start at the same moment. A later
                // `TimestampData` passed to `addMetadata` replaces this pair.
                fourth = mp4.TimestampData(nowSec, nowSec)
            }
            else -> {
                first = null
                second = null
                third = null
                fourth = ArrayDeque<Any?>()
            }
        }
    }

    /**
     * Kind 3 stores a target, two callbacks and a permits object in slot order; nothing in the
     * methods shown reads this layout.
     */
    constructor(target: Any?, onFirst: functional.Callback2, onSecond: functional.Callback2, permits: sync.Permits) {
        this.kind = 3
        first = target
        second = onFirst
        third = onSecond
        fourth = permits
    }

    constructor(entries: immutable.ArrayBackedList?, audioSpec: mp4.TrackSpec, videoSpec: mp4.TrackSpec, extraSpec: mp4.TrackSpec) {
        this.kind = 16
        // A null entry list becomes the empty list. Otherwise the entries are copied into a frozen
        // list, so later changes to the caller's list do not reach `first`.
        first = if (entries != null) immutable.FrozenList.copyOf(entries) else immutable.ArrayBackedList.EMPTY
        second = audioSpec
        third = videoSpec
        fourth = extraSpec
    }

    /**
     * Kind 8: `runOnce` uses the mutex in `first` and the done signal in `second` to apply the
     * update at most once. `applyUpdate` reads the migration copy in `third` and the store in
     * `fourth`.
     */
    constructor(store: datastore.StoreCore, migrations: List<*>) {
        this.kind = 8
        fourth = store
        first = sync.SimpleMutex()
        second = jobs.DoneSignal()
        third = migrations.toList()
    }

    constructor(
        state: effect.ProcessorState,
        executor: Executor,
        frameListener: media.FrameListener,
        queue: effect.TaskQueue,
        sink: effect.FrameSink
    ) {
        // Kind 18: `startProcessing` reads the state in `fourth`, the executor in `first`, the
        // frame listener in `second` and the task queue in `third`.
        this.kind = 18
        fourth = state
        first = executor
        second = frameListener
        third = queue
    }

    /**
     * Kind 20: routing changes of the track are delivered on the handler stored in `third`. The
     * listener holds this instance, so the route callback in `second` is reachable from it.
     */
    constructor(audioTrack: AudioTrack, routeCallback: recorder.AudioRouteCallback) {
        this.kind = 20
        first = audioTrack
        second = routeCallback
        val handler = util.MediaUtil.createHandler(null)
        third = handler
        val routingListener = audiocaps.RoutingListener(this)
        fourth = routingListener
        audioTrack.addOnRoutingChangedListener(routingListener, handler)
    }

    /**
     * Kind 6: note that `fourth` holds the method name and `third` the responder, unlike the
     * argument order.
     */
    constructor(name: String, arguments: Array<String>, method: String, responder: channels.Responder) {
        this.kind = 6
        first = name
        second = arguments
        fourth = method
        third = responder
    }

    /**
     * Kind 26: the layout read by the default branches of `onAuthenticated` and `onError`. `first`
     * is the algorithm name used in the error message, `second` the pending edits, `third` the
     * result callback and `fourth` the storage owner.
     */
    constructor(storage: securestorage.SecureStorage, edits: builders.MultiHolder, callback: securestorage.ResultCallback, algorithm: String) {
        this.kind = 26
        fourth = storage
        second = edits
        third = callback
        first = algorithm
    }

    companion object {
        @JvmField
        var instance: MultiTask? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): MultiTask {
            // The instance is created on first call under the class lock, using kind 0, which
            // falls into the default branch of `constructor(kind: Int)`. Every later call returns
            // the same object unless `instance` is reassigned directly.
            if (instance == null) instance = MultiTask(0)
            return instance!!
        }

        @JvmStatic
        fun removeExpired(now: Long, blocked: HashMap<Any?, Any?>) {
            val expired = ArrayList<Any?>()
            for (entry in blocked.entries) if (entry.value as Long <= now) expired.add(entry.key)
            for (i in expired.indices) blocked.remove(expired[i])
        }
    }

    /**
     * Chooses one endpoint among those not blocked. Among the endpoints sharing the priority of
     * the first one after sorting, it makes a weighted random choice. Needs the kind-22 layout.
     */
    fun pickWeighted(candidates: List<*>): routing.Endpoint? {
        val available = filterUnblocked(candidates)
        // Zero available endpoints yield null and one yields that endpoint, with no sorting and no
        // use of the memo.
        if (available.size < 2) return immutable.IterableUtil.first(available, null) as routing.Endpoint?
        Collections.sort(available, helpers.SwitchComparator(6))
        val topPriority = ArrayList<Any>()
        val topPriorityNumber = (available[0] as routing.Endpoint).priority
        for (i in available.indices) {
            val candidate = available[i] as routing.Endpoint
            // The scan stops at the first priority change. If only the leading endpoint had that
            // priority, it is returned without a roll. If every endpoint shares the priority, the
            // loop ends normally and all of them take part.
            if (topPriorityNumber != candidate.priority) {
                if (topPriority.size == 1) return available[0] as routing.Endpoint
                break
            }
            topPriority.add(android.util.Pair(candidate.location, candidate.weight))
        }
        @Suppress("UNCHECKED_CAST")
        val memo = third as HashMap<Any?, Any?>
        // The memo key is the list of (location, weight) pairs of the leading group, compared
        // element by element. Once a group has been answered, later calls with an equal group
        // return the same endpoint without rolling again.
        val cached = memo[topPriority] as routing.Endpoint?
        if (cached != null) return cached
        val weightedSubset = available.subList(0, topPriority.size)
        var weightSum = 0
        for (i in weightedSubset.indices) weightSum += (weightedSubset[i] as routing.Endpoint).weight
        // `nextInt` throws an IllegalArgumentException when the weight sum is 0 or negative.
        // Otherwise the roll lies in `[0, weightSum)`.
        val roll = (fourth as Random).nextInt(weightSum)
        var runningSum = 0
        var index = 0
        var chosen: routing.Endpoint?
        while (true) {
            if (index >= weightedSubset.size) {
                chosen = immutable.IterableUtil.last(weightedSubset) as routing.Endpoint
                break
            }
            chosen = weightedSubset[index] as routing.Endpoint
            runningSum += chosen.weight
            // The first endpoint whose running total exceeds the roll wins. For example, weights 1
            // and 3 give a sum of 4: roll 0 picks the first, and rolls 1 to 3 pick the second.
            if (roll < runningSum) break
            index++
        }
        memo[topPriority] = chosen
        return chosen
    }

    /**
     * The message is encoded by the codec in `third` before sending. The reply adapter is built
     * only when a reply is wanted, so a null `done` sends with no listener.
     */
    fun writeAsync(message: Any?, done: messaging.Reply?) {
        val envelope = (third as messaging.MessageCodec).encodeMessage(message)
        val listener = if (done == null) null else messaging.ReplyAdapter(0, this, done)
        (second as messaging.MessageChannelHost).send(first as String, envelope, listener)
    }

    /**
     * A null handler passes null to the host, which clears the handler for this channel name. When
     * a task queue is set, the handler is registered on that queue instead of the default one.
     */
    fun fetchAsync(cb: messaging.MessageHandler?) {
        val key = first as String
        val client = second as messaging.MessageChannelHost
        val taskQueue = fourth as queues.TaskQueue?
        if (taskQueue != null) {
            client.setHandlerOnQueue(key, if (cb != null) callbacks.TaggedCallback(18, this, cb, false) else null, taskQueue)
            return
        }
        client.setHandler(key, if (cb != null) callbacks.TaggedCallback(18, this, cb, false) else null)
    }

    /**
     * Must run on the main thread. Builds one output edge per output config from the input edge,
     * hands the input surface request to the processor, then links each output. The map is stored
     * in `fourth`, replacing any earlier one, and is also returned.
     */
    fun buildOutputs(processorInput: processing.ProcessorInput): maps.SmallMap {
        cameracore.Threads.checkMainThread()
        val processor = second as processing.SurfaceProcessor
        val inputEdge = processorInput.inputEdge
        logging.Logger.debug(
            "SurfaceProcessorNode",
            "[${first as String}] SurfaceProcessorNode Transform (Processor=$processor\n   inputEdge = $inputEdge"
        )
        val outputConfigs = processorInput.outputConfigs
        for (config in outputConfigs) {
            logging.Logger.debug("SurfaceProcessorNode", "   outputConfig = $config")
        }
        fourth = maps.SmallMap(0)
        for (item in outputConfigs) {
            val config = item as outputs.OutConfig
            val outputEdges = fourth as maps.SmallMap
            val cropRect = config.cropRect
            val matrix = Matrix(inputEdge.sensorToBufferTransform)
            val cropRectF = RectF(cropRect)
            val size = config.size
            val targetRect = cameracore.TransformMath.sizeToRectF(size)
            val rotationDegrees = config.rotationDegrees
            val mirroring = config.mirroring
            // Each output's matrix is the input's sensor-to-buffer transform followed by the
            // mapping from the crop rectangle onto the output size, with that config's rotation
            // and mirroring applied.
            matrix.postConcat(cameracore.TransformMath.rectToRect(cropRectF, targetRect, rotationDegrees, mirroring))
            // The crop size, after rotation, must match the output aspect ratio or this throws.
            // For example, a 1920x1080 crop rotated 90 degrees becomes 1080x1920 and matches a
            // 720x1280 output.
            checks.Checks.require(
                cameracore.TransformMath.aspectRatioMatches(
                    cameracore.TransformMath.rotateSize(rotationDegrees, cameracore.TransformMath.rectSize(cropRect)),
                    size
                )
            )
            val viewportRect = Rect(0, 0, size.width, size.height)
            val specBuilder = inputEdge.streamSpec.toBuilder()
            specBuilder.resolution = size
            val streamSpec = specBuilder.build()
            // The remaining rotation is kept in 0..359. For example, input 90 and output 270 gives
            // `floorMod(-180, 360)`, which is 180. Mirroring is kept only when exactly one of the
            // input and the output mirrors.
            val edgeRotation = Math.floorMod(inputEdge.rotationDegrees - rotationDegrees, 360)
            val edgeMirroring = inputEdge.mirroring != mirroring
            outputEdges.put(
                config,
                processing.SurfaceEdge(
                    config.targets, config.format, streamSpec, matrix, false, viewportRect,
                    edgeRotation, -1, edgeMirroring
                )
            )
        }
        val surfaceRequest = inputEdge.createSurfaceRequest(third as camera.CameraHandle, true)
        // If the processor was already released, the request is cancelled instead of being handed
        // to it. The outputs are still linked below.
        if (processor.released.get()) {
            surfaceRequest.cancel()
        } else {
            processor.execute(camera.IndexedRunnable(15, processor, surfaceRequest), camerautil.IndexedTask(surfaceRequest, 1))
        }
        for (entry in (fourth as maps.SmallMap).entries) {
            linkOutput(inputEdge, entry)
            (entry.value as processing.SurfaceEdge).addOnInvalidated(listeners.EdgeListener(this, inputEdge, entry, 10))
        }
        val outputEdges = fourth as maps.SmallMap
        val invalidation = cameraplugin.IndexedAction(2, outputEdges)
        // The input edge's invalidation then runs an action over the whole output map.
        inputEdge.invalidationListeners.add(invalidation)
        return outputEdges
    }

    override fun onFrame(frame: encoding.EncodeFailure) {
        // Frames are dropped once the recording engine in `fourth` has an error state, and
        // forwarded to the sink in `second` otherwise.
        if ((fourth as recorder.RecordingEngine).errorState == null) (second as functions.Sink).accept(frame)
    }

    /**
     * Returns the 12-byte random IV followed by the GCM output, which is the ciphertext with its
     * 128-bit tag appended. For example, 5 bytes of plaintext give 5 + 16 + 12 = 33 bytes. Needs
     * the kind-28 layout.
     */
    override fun encrypt(plainText: ByteArray): ByteArray {
        val iv = ByteArray(12)
        (third as SecureRandom).nextBytes(iv)
        val spec = GCMParameterSpec(128, iv)
        val cipher = second as Cipher
        // Re-initialising the shared cipher with a fresh spec is what allows it to be used again
        // after the previous doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, fourth as SecretKeySpec, spec)
        val cipherBytes = cipher.doFinal(plainText)
        val result = ByteArray(cipherBytes.size + 12)
        System.arraycopy(iv, 0, result, 0, 12)
        System.arraycopy(cipherBytes, 0, result, 12, cipherBytes.size)
        return result
    }

    override fun onAuthenticated(result: Any?) {
        when (kind) {
            24 -> {
                // A null result throws here, before any storage is touched.
                Objects.requireNonNull(result)
                val data = second as HashMap<*, *>
                val owner = fourth as securestorage.MigrationState
                try {
                    Log.d("FlutterSecureStorage", "Step 4/8: Initializing current biometric cipher...")
                    val binding = owner.storage
                    val edits = owner.edits
                    val currentCipher = binding.cipherFactory.create(binding.context, first as Cipher)
                    val preferences = owner.preferences

                    if (data.isEmpty()) {
                        Log.i("FlutterSecureStorage", "Step 5/8: No data to encrypt, skipping...")
                    } else {
                        Log.d("FlutterSecureStorage", "Step 5/8: Encrypting all data with current biometric cipher...")
                        // All values are rewritten under the new cipher before the backup is
                        // deleted. If this throws, the catch below reports the error and the
                        // backup is kept, because deletion is never reached.
                        securestorage.SecureStorage.encryptAll(data, preferences, currentCipher)
                    }

                    Log.d("FlutterSecureStorage", "Step 6/8: Deleting backup after successful re-encryption...")
                    val backupPreferences = owner.backupPreferences
                    val options = binding.options
                    val appContext = binding.context
                    android.support.v4.media.session.BackupCleaner.deleteBackup(preferences, backupPreferences, edits, options.backupName)

                    Log.d("FlutterSecureStorage", "Step 7/8: Updating algorithm markers to current...")
                    binding.writeAlgorithmMarkers(edits)

                    Log.d("FlutterSecureStorage", "Step 8/8: Deleting old biometric AES key from Android KeyStore...")
                    if (binding.cipherFactory.isBiometric() && binding.options.isNamespaced()) {
                        // Failing to delete the old key is only logged. The migration still
                        // finishes and reports success.
                        try {
                            binding.cipherFactory.keyStore(appContext).delete()
                            (third as ciphers.DataCipher).deleteKey(appContext)

                            Log.d("FlutterSecureStorage", "Old key deleted from KeyStore")
                        } catch (e: Exception) {
                            Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e)
                        }
                    }

                    // The new cipher becomes the storage's cipher only after re-encryption, backup
                    // removal and marker updates have all gone through without an exception.
                    binding.cipher = currentCipher

                    Log.i("FlutterSecureStorage", "Biometric\u2192Biometric migration WITH BACKUP completed! Data now uses new biometric cipher.")

                    Log.i("FlutterSecureStorage", "Migrated ${data.size} data items with new biometric algorithm.")

                    owner.callback.onAuthenticated(null)

                } catch (e: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after second authentication", e)
                    owner.callback.onError(e)
                }
            }

            25 -> {
                Objects.requireNonNull(result)
                val oldOptions = first as securestorage.StorageOptions
                val owner = fourth as securestorage.SecureStorage

                try {
                    val appContext = owner.context
                    val currentCipher = second as Cipher
                    val oldKeyPrefix = oldOptions.getNamespace()

                    // The other storage location is found by toggling the namespace option: it is
                    // removed when present, or added with the old prefix when absent. Both
                    // branches copy the option map, so `oldOptions` itself is not changed.
                    val relocatedOptions = if (oldOptions.isNamespaced()) {
                        val oldOptionsMap = oldOptions.options
                        val newOptionsMap = HashMap(oldOptionsMap).apply {
                            remove("storageNamespace")
                        }

                        securestorage.StorageOptions(newOptionsMap)
                    } else {
                        val oldOptionsMap = oldOptions.options
                        val newOptionsMap = HashMap(oldOptionsMap).apply {
                            put("storageNamespace", oldKeyPrefix)
                        }

                        securestorage.StorageOptions(newOptionsMap)
                    }

                    val relocatedPrefs = appContext.getSharedPreferences(
                        relocatedOptions.preferencesName(),
                        Context.MODE_PRIVATE,
                    )
                    // A missing wrapped key at the relocated location throws into the catch below,
                    // which reports through the handle in `third`.
                    val encryptedAppKey = relocatedPrefs.getString("BVGqbjeMtyjY0rCRpg3O2UKPiclYoIQYtV4RxXVVrcE0mIIryRXOQOhSOEPdI", null)
                        ?: throw Exception("No biometric app key found to recover")

                    // The current cipher unwraps the key. A wrong key or mode fails here and is
                    // reported the same way.
                    val appKey = currentCipher.doFinal(Base64.decode(encryptedAppKey, Base64.DEFAULT))

                    val newBiometricCipher = ciphers.CipherKind.AES_GCM_NoPadding.factory.create(appContext, oldOptions)
                        .initCipher(appContext)

                    // A second authentication runs with a new cipher for the old options. Its
                    // callback carries both that cipher and the recovered key, so the next step
                    // can rewrap the key.
                    owner.authenticate(newBiometricCipher, completion.CallbackHandle(12, this, newBiometricCipher, appKey, false))

                } catch (e: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to decrypt biometric app key during relocation", e)
                    (third as completion.CallbackHandle).onError(e)
                }
            }
            else -> {
                Log.i("FlutterSecureStorage", "Data migration completed successfully!")
                val edits = second as builders.MultiHolder
                // Edits are applied before the callback fires, so the caller sees completion only
                // after they are applied.
                securestorage.SecureStorage.applyEdits(edits)
                (third as securestorage.ResultCallback).onAuthenticated(null)
            }
        }
    }

    override fun deleteKey(context: Context) {
        // Removes the wrapped key from the preferences named in `first`. The next kind-28
        // construction with those options then generates and stores a fresh key, so data encrypted
        // under the old key can no longer be decrypted.
        context.getSharedPreferences(first as String, Context.MODE_PRIVATE).edit()
            .remove("BVGqbjeMtyjY0rCRpg3O2UKPiclYoIQYtV4RxXVVrcE0mIIryRXOQOhSOEPdI").apply()
    }

    override fun decrypt(cipherText: ByteArray): ByteArray {
        val iv = ByteArray(12)
        // The first 12 bytes are taken as the IV and the rest as ciphertext plus tag. Input
        // shorter than 12 bytes throws from the copy. A tag that does not verify makes `doFinal`
        // throw.
        System.arraycopy(cipherText, 0, iv, 0, 12)
        val payloadLength = cipherText.size - 12
        val payload = ByteArray(payloadLength)
        System.arraycopy(cipherText, 12, payload, 0, payloadLength)
        val spec = GCMParameterSpec(128, iv)
        val cipher = second as Cipher
        // The tag length here must match the 128 bits used in encrypt.
        cipher.init(Cipher.DECRYPT_MODE, fourth as SecretKeySpec, spec)
        return cipher.doFinal(payload)
    }

    /**
     * Orientation, position and timestamp entries each replace the single value held in their
     * slot. Extra-data entries accumulate in the set in `third`, where equal entries collapse into
     * one. Any other metadata type throws.
     */
    fun addMetadata(entry: media.MetadataEntry) {
        if (entry is mp4.OrientationData) {
            first = entry
            return
        }
        if (entry is mp4.PositionData) {
            second = entry
            return
        }
        if (entry is mp4.TimestampData) {
            fourth = entry
            return
        }
        if (entry !is mp4.ExtraData) {
            throw IllegalArgumentException("Unsupported metadata")
        }
        (third as HashSet<Any?>).add(entry)
    }

    /**
     * Drops expired blocks, then keeps only candidates whose location is not blocked in `first`
     * and whose priority is not blocked in `second`. Expiry times must be on the elapsed-realtime
     * clock used here.
     */
    fun filterUnblocked(candidates: List<*>): ArrayList<Any?> {
        val now = SystemClock.elapsedRealtime()
        @Suppress("UNCHECKED_CAST")
        val blockedLocations = first as HashMap<Any?, Any?>
        removeExpired(now, blockedLocations)
        @Suppress("UNCHECKED_CAST")
        val blockedPriorities = second as HashMap<Any?, Any?>
        removeExpired(now, blockedPriorities)
        val available = ArrayList<Any?>()
        for (i in candidates.indices) {
            val candidate = candidates[i] as routing.Endpoint
            if (!blockedLocations.containsKey(candidate.location) && !blockedPriorities.containsKey(candidate.priority)) {
                available.add(candidate)
            }
        }
        return available
    }

    /**
     * Builds one edited item per clip, with its overlay drawn on top, starts an export of them in
     * one sequence to `outputPath`, and posts a progress poller. Needs the layout of
     * `constructor(context, kind)` for kinds other than 21, and must be called on the exporter's
     * looper thread.
     */
    fun composeVideo(
        clips: List<String>,
        overlays: List<String>,
        outputPath: String,
        heightRatio: Double,
        progressSink: logging.ProgressSink,
        listener: export.ExportListener
    ) {
        val defaultAudio = audio.AudioSpec.NONE
        // Clips and overlays are paired by index, so the lists must have equal length and must not
        // be empty.
        if (clips.size != overlays.size) {
            throw IllegalArgumentException("one overlay per clip")
        }
        if (clips.isEmpty()) {
            throw IllegalArgumentException("nothing to compose")
        }
        val editedItems = clips.zip(overlays).map { (clipPath, overlayPath) ->
            val uriString = "file://$clipPath"
            val clipSettingsBuilder = media.ClipSettingsBuilder()
            val noSubtitles = Collections.EMPTY_LIST
            val emptyList = immutable.ArrayBackedList.EMPTY
            val liveSettingsBuilder = media.LiveSettingsBuilder()
            val requestInfo = media.RequestInfo.EMPTY
            val uri: Uri? = Uri.parse(uriString)
            val source = if (uri != null) {
                media.LocalSource(uri, null, null, noSubtitles, emptyList, null, -9223372036854775807L)
            } else {
                null
            }
            val clipSettings = media.ClipSettings(clipSettingsBuilder)
            val liveSettings = media.LiveSettings(liveSettingsBuilder)
            val mediaEntry = media.MediaEntry("", clipSettings, source, liveSettings, media.DescriptiveMetadata.EMPTY, requestInfo)
            val itemBuilder = transform.EditedItemBuilder()
            itemBuilder.mediaItem = mediaEntry
            itemBuilder.durationUs = if (source == null) -9223372036854775807L else util.MediaUtil.msToUs(source.durationMs)
            itemBuilder.frameRate = -2147483647
            itemBuilder.effects = transform.EffectSet.NONE
            itemBuilder.audioFormat = defaultAudio
            val videoEffects = ArrayList<Any?>()
            // A ratio of 1.0 or more fits the clip straight into 1080x1920. A smaller ratio first
            // fits it to a shorter frame, shifts it vertically, and then fits it into 1080x1920.
            // For example, 0.5 gives a height of 960 and a shift of `-1 - (960*2)/960`, which is
            // -3.0.
            if (heightRatio >= 1.0) {
                videoEffects.add(effect.FrameFit.of(1080, 1920, 1))
            } else {
                val scaledHeight = (1920 * heightRatio).toInt()
                videoEffects.add(effect.FrameFit.of(1080, scaledHeight, 0))
                videoEffects.add(effect.VerticalShift(-1.0f - (1920 - scaledHeight) * 2.0f / scaledHeight))
                videoEffects.add(effect.FrameFit.of(1080, 1920, 0))
            }
            // An overlay that cannot be decoded aborts the whole call before any export starts.
            val overlayBitmap = BitmapFactory.decodeFile(overlayPath)
                ?: throw IllegalStateException("could not read overlay $overlayPath")
            val overlayLayers = immutable.FrozenList.of(effect.BitmapLayer(overlayBitmap))
            videoEffects.add(effect.LayerStack(overlayLayers))
            val videoEffectList = immutable.FrozenList.copyOf(videoEffects)
            itemBuilder.effects = transform.EffectSet(emptyList, videoEffectList)
            transform.EditedItem(itemBuilder)
        }

        val context = first as Context
        val exportBuilder = transform.ExportBuilder(context)
        val encoderInfo = exportBuilder.encoderInfo
        val bridge = export.ListenerBridge(this, listener)
        exportBuilder.listeners.add(bridge)
        val request = exportBuilder.request
        val requestBuilder: muxing.RequestBuilder
        if (request == null) {
            requestBuilder = muxing.RequestBuilder(0)
            requestBuilder.hdrMode = -1
        } else {
            requestBuilder = request.buildUpon()
        }
        val builtRequest = requestBuilder.build()
        exportBuilder.request = builtRequest
        val audioMime = builtRequest.audioMime
        if (audioMime != null) {
            val trackType = media.MimeKinds.trackTypeOf(audioMime)
            // Each MIME type set on the request must be one the encoder reports for its track
            // type, or this throws with the MIME type in the message.
            preconditions.Guard.stateWithFormat(
                (encoderInfo.supported as transform.CodecSupport).mimeTypesFor(trackType).contains(audioMime),
                "Unsupported sample MIME type %s",
                audioMime
            )
        }
        val videoMime = exportBuilder.request!!.videoMime
        if (videoMime != null) {
            val trackType = media.MimeKinds.trackTypeOf(videoMime)
            preconditions.Guard.stateWithFormat(
                (encoderInfo.supported as transform.CodecSupport).mimeTypesFor(trackType).contains(videoMime),
                "Unsupported sample MIME type %s",
                videoMime
            )
        }
        val finalEncoderInfo = exportBuilder.encoderInfo
        Objects.toString(finalEncoderInfo)
        val exporter = transform.Exporter(
            exportBuilder.context,
            exportBuilder.request,
            exportBuilder.audioMimes,
            exportBuilder.trimOptimized,
            exportBuilder.timeoutMs,
            exportBuilder.mode,
            exportBuilder.listeners,
            exportBuilder.loaderFactory,
            exportBuilder.videoFactory,
            exportBuilder.muxerFactory,
            finalEncoderInfo,
            exportBuilder.looper,
            exportBuilder.debugOverlay,
            exportBuilder.clock,
            exportBuilder.logger
        )
        // The exporter is stored in `third` before the composition is set, and the thread check
        // below uses its looper.
        third = exporter

        val sequenceDraft = builders.MultiHolder(editedItems)
        val sequence = transform.ItemSequence(sequenceDraft)
        val moreSequences = arrayOf<transform.ItemSequence>()
        val sequenceListBuilder = immutable.ListBuilder(4)
        sequenceListBuilder.add(sequence)
        sequenceListBuilder.addArray(moreSequences)
        val collection = sequenceListBuilder.build()
        val compositionBuilder = transform.CompositionBuilder()
        preconditions.Guard.argumentWithMessage(
            "The composition must contain at least one EditedMediaItemSequence.",
            !collection.isEmpty()
        )
        compositionBuilder.sequences = immutable.FrozenList.copyOf(collection)
        compositionBuilder.effects = media.EffectsList.EMPTY
        compositionBuilder.extraEffects = transform.EffectSet.NONE
        val composition = compositionBuilder.build()
        if (Looper.myLooper() !== exporter.looper) {
            throw IllegalStateException("Transformer is accessed on the wrong thread.")
        }
        val timeoutMs = exporter.timeoutMs
        // A watchdog is scheduled only when a timeout is configured. It fires the timeout handler
        // after `timeoutMs` milliseconds.
        if (timeoutMs != -9223372036854775807L) {
            val timeoutHandler = transform.TimeoutHandler(exporter)
            val watchdog = io.flutter.view.ExportWatchdog(timeoutMs, timeoutHandler)
            exporter.watchdog = watchdog
            val timeoutTask = androidx.lifecycle.NotifyRunnable(29, timeoutHandler)
            watchdog.scheduledTimeout = watchdog.scheduler.schedule(timeoutTask, timeoutMs, TimeUnit.MILLISECONDS)
        }
        exporter.composition = composition

        // Give every item that carries its own audio format a conversion step in front of its effects
        val adjustedSequences = ArrayList<Any?>()
        val sequenceCursor = composition.sequences.listIterator(0)
        while (sequenceCursor.hasNext()) {
            val original = sequenceCursor.next() as transform.ItemSequence
            val adjustedItems = ArrayList<Any?>()
            val itemCursor = original.items.listIterator(0)
            while (itemCursor.hasNext()) {
                val item = itemCursor.next() as transform.EditedItem
                // The identity comparison treats only this exact default spec as no audio format,
                // so an equal but separate object would still get a converter.
                if (item.audioFormat === defaultAudio) {
                    adjustedItems.add(item)
                    continue
                }
                val format = item.audioFormat
                val converter = audio.AudioConverter(format)
                val holder = subtitles.IndexedHolder(28, converter)
                val convertingEffect = effect.ConvertingEffect(holder, format)
                val itemBuilder = item.buildUpon()
                // The converter must report the very same format object it was given, or this
                // state check throws.
                preconditions.Guard.state(converter.format === format)
                itemBuilder.forceAudioTrack = true
                val audioListBuilder = immutable.ListBuilder(4)
                audioListBuilder.add(converter)
                audioListBuilder.addAll(itemBuilder.effects.audioProcessors)
                val audioList = audioListBuilder.build()
                val videoListBuilder = immutable.ListBuilder(4)
                videoListBuilder.add(convertingEffect)
                videoListBuilder.addAll(itemBuilder.effects.videoEffects)
                val videoList = videoListBuilder.build()
                itemBuilder.effects = transform.EffectSet(audioList, videoList)
                adjustedItems.add(transform.EditedItem(itemBuilder))
            }
            // Every sequence must keep at least one item, or this state check throws.
            preconditions.Guard.state(!adjustedItems.isEmpty())
            val gapType: Int = -2
            val trackTypes = original.trackTypes
            val rebuilt: transform.ItemSequence
            if (trackTypes.contains(gapType)) {
                val draft = builders.MultiHolder(adjustedItems)
                preconditions.Guard.argument((draft.trackTypes as immutable.FrozenSet).contains(-2))
                val audioType: Int = 1
                if (original.forceAudio) {
                    val setBuilder = immutable.SetBuilder(4)
                    setBuilder.addAll(draft.trackTypes as immutable.FrozenSet)
                    setBuilder.add(audioType)
                    draft.trackTypes = setBuilder.build()
                } else {
                    val current = draft.trackTypes as immutable.FrozenSet
                    val single = immutable.SingleItemSet(audioType)
                    preconditions.Guard.notNull(current, "set1")
                    draft.trackTypes = immutable.SetView(current, single, 1).toFrozen()
                }
                preconditions.Guard.argument((draft.trackTypes as immutable.FrozenSet).contains(-2))
                val videoType: Int = 2
                if (original.forceVideo) {
                    val setBuilder = immutable.SetBuilder(4)
                    setBuilder.addAll(draft.trackTypes as immutable.FrozenSet)
                    setBuilder.add(videoType)
                    draft.trackTypes = setBuilder.build()
                } else {
                    val current = draft.trackTypes as immutable.FrozenSet
                    val single = immutable.SingleItemSet(videoType)
                    preconditions.Guard.notNull(current, "set1")
                    draft.trackTypes = immutable.SetView(current, single, 1).toFrozen()
                }
                rebuilt = transform.ItemSequence(draft)
            } else {
                val draft = builders.MultiHolder(trackTypes)
                (draft.itemsBuilder as immutable.ListBuilder).addAll(adjustedItems)
                rebuilt = transform.ItemSequence(draft)
            }
            adjustedSequences.add(rebuilt)
        }
        val rebuiltBuilder = composition.buildUpon()
        rebuiltBuilder.setSequences(adjustedSequences)
        // The rebuilt composition, not the original one, is what `startInternal` exports.
        exporter.exportComposition = rebuiltBuilder.build()
        exporter.outputPath = outputPath
        exporter.progressHolder.reset()
        val exportComposition = exporter.exportComposition
        val path = exporter.outputPath
        val fallbackInfo = exporter.fallbackEncoderInfo
        val exporterEncoderInfo = exporter.encoderInfo
        exporter.startInternal(
            exportComposition,
            transform.OutputTarget(path, exporterEncoderInfo, fallbackInfo, 0, null),
            exporter.fallbackEncoderInfo,
            0L
        )
        // The poller is kept in `fourth` and posted on the main-thread handler in `second`. It
        // reads progress into `progressState` and passes it to the sink.
        val progressState = progress.ProgressState()
        val poller = tasks.ProgressPoller(this, progressState, progressSink, 1)
        fourth = poller
        (second as Handler).post(poller)
    }

    /**
     * Builds a new runner on every call from the current values of the four sources. The planner
     * comes through a memo, so it is produced by the memo's `get` rather than by a plain source.
     */
    override fun get(): Any {
        val executor = (first as providers.Source).get() as Executor
        val eventLog = (second as providers.Source).get() as eventstore.EventLog
        val planner = (third as lazyvalues.Memo).get() as scheduling.WorkPlanner
        val guard = (fourth as providers.Source).get() as timing.SyncGuard
        return scheduling.UploadRunner(executor, eventLog, planner, guard)
    }

    /**
     * Links one output edge to the processor. It passes the camera handle only when the input edge
     * carries a camera transform. Must run on the main thread on an open edge.
     */
    fun linkOutput(inputEdge: processing.SurfaceEdge, entry: Map.Entry<*, *>) {
        val outputEdge = entry.value as processing.SurfaceEdge
        logging.Logger.debug("SurfaceProcessorNode", "     -> outputEdge = $outputEdge")
        val resolution = inputEdge.streamSpec.resolution
        val config = entry.key as outputs.OutConfig
        val cropRect = config.cropRect
        val cameraHandle = if (inputEdge.hasCameraTransform) third as camera.CameraHandle else null
        val transformInfo = camerautil.TransformInfo(resolution, cropRect, cameraHandle, config.rotationDegrees, config.mirroring)
        val format = config.format
        cameracore.Threads.checkMainThread()
        outputEdge.checkNotClosed()
        // Each output edge can be linked once. A second `buildOutputs` over the same edges, or a
        // direct second call, throws here.
        checks.Checks.requireState("Consumer can only be linked once.", !outputEdge.consumerLinked)
        outputEdge.consumerLinked = true
        val settableSurface = outputEdge.settableSurface
        // Once the surface future resolves, the link function runs on the direct executor. Its
        // result goes to a callback that holds this node and the output edge.
        chaining.FutureChain.listen(
            chaining.FutureChain.chain(
                settableSurface.surfaceFuture(),
                processing.LinkFunction(outputEdge, settableSurface, format, transformInfo, null),
                camerautil.DirectExecutor.get()
            ),
            futures.IndexedCallback(13, this, outputEdge),
            camerautil.DirectExecutor.get()
        )
    }

    suspend fun applyUpdate() {
        val pending = third as List<*>?
        val store = fourth as datastore.StoreCore
        // When migrations are pending, the init task runs under the store coordinator's lock.
        // Otherwise the state is read directly. Either way, the state holder receives the
        // resulting state.
        val state = if (pending != null && !pending.isEmpty()) {
            store.coordinator().lock(datastore.InitTask(store, this, null))
        } else {
            datastore.StoreCore.readState(store, false)
        }
        store.stateHolder.update(state as datastore.StoreState)
    }

    /**
     * Every path closes `data` exactly once: after caching or dropping it, after a successful
     * write, or in the catch before rethrowing. An audio state of 3 closes it and then throws an
     * AssertionError.
     */
    override fun onEncodedData(data: encoding.EncodedChunk) {
        val engine = fourth as recorder.RecordingEngine
        if (engine.audioState == 3) {
            data.close()
            throw AssertionError("Audio is not enabled but audio encoded data is being produced.")
        }
        val muxer = engine.muxer
        val recording = third as recorder.ActiveRecording
        if (muxer == null) {
            // Before the muxer exists, audio is cached. The muxer is started once video data is
            // pending. While stopping, the data is dropped without caching.
            if (!engine.stopping) {
                engine.audioCache.push(encoding.BufferedChunk(data))
                if (engine.pendingVideoData != null) {
                    logging.Logger.debug("Recorder", "Received audio data. Starting muxer...")
                    engine.startMuxer(recording)
                } else {
                    logging.Logger.debug("Recorder", "Cached audio data while we wait for video keyframe before starting muxer.")
                }
            } else {
                logging.Logger.debug("Recorder", "Drop audio data since recording is stopping.")
            }
            data.close()
            return
        }
        try {
            engine.writeAudio(data, recording)
        } catch (e: Throwable) {
            try {
                data.close()
            } catch (closeError: Throwable) {
                // A failure from `close` is attached to the write error, so the first error is the
                // one rethrown.
                e.addSuppressed(closeError)
            }
            throw e
        }
        data.close()
    }

    /**
     * The permission check runs once and the result is cached in third, so later grants or
     * revocations are not seen.
     */
    fun hasNetworkStatePermission(context: Context): Boolean {
        if (third as Boolean? == null) {
            third = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
        }
        // The missing-permission message is written only when permission is absent and debug
        // logging is enabled for that tag. The cached result in `third` is returned either way.
        if (!(third as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d(
                "FirebaseMessaging",
                "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        return third as Boolean
    }

    /**
     * Creates a new loader for each item. It uses a fresh extractor set and source factory each
     * time, a selector that forces the highest bitrate and does not exceed capabilities, and
     * buffer settings fixed at the constants below. The slots must hold the context, decoder
     * factory, time source and log session id in order.
     */
    override fun createLoader(
        item: transform.EditedItem,
        looper: Looper,
        listener: transform.LoaderListener,
        options: transform.LoaderOptions
    ): transform.SourceLoader {
        val extractorSet = extractors.ExtractorSet()
        val sourceFactory = rendering.SourceFactory(first as Context, extractorSet)
        val paramsBuilder = trackselect.SelectorParamsBuilder()
        paramsBuilder.forceHighestBitrate = true
        paramsBuilder.exceedCapabilities = false
        val params = trackselect.SelectorParams(paramsBuilder)
        val trackChooser = loadcontrol.TrackChooser(params)
        val limits = HashMap<Any?, Any?>()
        limits[keys.PlayerKey.DEFAULT.id] = 144179200
        preconditions.Guard.argument(!false)
        // These checks use the same constants that are passed to `BufferPolicy` below, so changing
        // one value means changing both places.
        loadcontrol.BufferPolicy.requireAtLeast(100, 0, "bufferForPlaybackMs", "0")
        loadcontrol.BufferPolicy.requireAtLeast(200, 0, "bufferForPlaybackAfterRebufferMs", "0")
        loadcontrol.BufferPolicy.requireAtLeast(50000, 100, "minBufferMs", "bufferForPlaybackMs")
        loadcontrol.BufferPolicy.requireAtLeast(50000, 200, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
        loadcontrol.BufferPolicy.requireAtLeast(50000, 50000, "maxBufferMs", "minBufferMs")
        preconditions.Guard.argument(!false)
        preconditions.Guard.argument(!false)
        val allocator = helpers.ByteAllocator()
        val bufferPolicy = loadcontrol.BufferPolicy(
            allocator, 50000, 50000, 50000, 50000, 100, 100, 200, 200, -1, false, false, 0, limits
        )
        return loaders.MediaLoader(
            first as Context, item, sourceFactory, second as transform.DecoderFactory, options.settings, looper,
            listener, third as util.TimeSource, trackChooser, fourth as LogSessionId, bufferPolicy
        )
    }

    fun hasWakeLockPermission(context: Context): Boolean {
        // Same caching as `hasNetworkStatePermission`, but in `second`: the first check decides
        // every later result for this instance.
        if (second as Boolean? == null) {
            second = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED
        }
        if (!(second as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d(
                "FirebaseMessaging",
                "Missing Permission: android.permission.WAKE_LOCK this should normally be included by the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        return second as Boolean
    }

    fun onCaptureError(error: camerautil.CaptureError) {
        val code = error.code
        // Codes 1 to 4 have fixed messages and every other code gets the generic one. The text is
        // posted to the host's executor before the error is forwarded to the capture result in
        // `second`.
        val message = when (code) {
            1 -> "An error occurred while attempting to save the captured image to a file."
            2 -> "The camera framework failed to fulfill the image capture request."
            3 -> "Image capture failed due to the camera being closed."
            4 -> "The ImageCapture use case was bound to an invalid camera by the Flutter camera plugin. If you see this error, please file an issue if you cannot find one that already exists: https://github.com/flutter/flutter/issues/."
            else -> "An unknown error has occurred while attempting to take a picture. Check the logs for more details."
        }
        val host = third as cameraplugin.CaptureCallbackHost
        host.binding.executor.post(cameraplugin.PostedTask(2, host, message))
        cameraplugin.ResultForwarder.forwardError(error, second as cameraplugin.CaptureResult)
    }

    override fun onError(error: Exception) {
        when (kind) {
            // The cause is wrapped in a cancellation exception, so the migration's callback sees
            // why the second authentication failed.
            24 -> {
                Log.e("FlutterSecureStorage", "Second biometric authentication failed for migration", error)
                val migration = fourth as securestorage.MigrationState
                migration.callback.onError(Exception("Migration cancelled: Second biometric authentication failed", error))
            }
            25 -> {
                Log.e("FlutterSecureStorage", "Authentication failed while relocating biometric app key (old location)", error)
                val keyResult = third as completion.CallbackHandle
                keyResult.onError(error)
            }
            else -> {
                Log.e("FlutterSecureStorage", "Data migration failed: ${error.message}", error)

                val owner = fourth as securestorage.SecureStorage
                val resetOnError = owner.options.resetOnError
                val completer = third as securestorage.ResultCallback

                // With reset enabled, all data is deleted and the result is reported through the
                // completer, then the edits are applied. Otherwise the error names the algorithm
                // held in `first`.
                if (resetOnError) {
                    Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
                    val data = second as builders.MultiHolder
                    owner.deleteAll(data, completer)
                    securestorage.SecureStorage.applyEdits(data)
                } else {
                    Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
                    completer.onError(Exception("Migration failed after algorithm change (${first as String}). Enable resetOnError=true or call deleteAll().", error))
                }
            }
        }
    }

    fun startProcessing() {
        // Once the state is released, the frame listener is notified on the executor and the
        // shared GL state is released. No processing task is queued.
        if ((fourth as effect.ProcessorState).released) {
            val executor = first as Executor
            val frameListener = second as media.FrameListener
            executor.execute(androidx.lifecycle.NotifyRunnable(10, frameListener))
            effect.GlState.release()
            return
        }
        val queue = third as effect.TaskQueue
        val state = fourth as effect.ProcessorState
        queue.submit(effect.StateTask(state, 3), true)
    }

    fun release() {
        (second as processing.SurfaceProcessor).release()
        // The processor is released first. The follow-up task then runs on the main thread.
        cameracore.Threads.runOnMain(callbacks.TaskRunnable(21, this))
    }

    /**
     * Returns an empty format with the absent status when there are no sources, or when no source
     * has this track type. Otherwise the strategy merges all per-source formats into a new output
     * format and returns the status it produces.
     */
    fun resolveTrack(
        trackType: tracks.TrackType,
        strategy: strategies.TrackStrategy,
        sources: List<*>?
    ): Pair<MediaFormat, tracks.TrackStatus> {
        (first as diagnostics.TagLogger).info(
            "resolveTrack($trackType), sources=${sources?.size}, strategy=${strategy::class.simpleName}"
        )

        val none = tracks.TrackStatus.ABSENT
        if (sources == null) return Pair(MediaFormat(), none)

        val perSourceFormats = ArrayList<MediaFormat>()
        for (item in sources) {
            val src = item as trackinput.TrackSource
            var srcFormat = src.getTrackFormat(trackType)
            // A format lacking required keys is completed by decoding real samples. The track is
            // selected, fed to a decoder, and the decoder's reported output format is used
            // instead.
            if (srcFormat != null && !codecs.FormatUtil.isComplete(trackType, srcFormat)) {
                src.selectTrack(trackType)

                // Decode samples until the decoder reports a complete output format
                val codec = try {
                    // A format without a "mime" key throws a NullPointerException here. A decoder
                    // that cannot be created becomes a RuntimeException.
                    MediaCodec.createDecoderByType(srcFormat.getString("mime")!!).also {
                        it.configure(srcFormat, null, null, 0)
                    }
                } catch (e: IOException) {
                    throw RuntimeException("Can't decode this track", e)
                }
                codec.start()
                val handle = codecwrap.CodecBuffers(codec)
                val bufferInfo = MediaCodec.BufferInfo()
                val sampleBuffer = trackinput.SampleChunk()

                srcFormat = null
                try {
                    while (srcFormat == null) {
                        srcFormat = codecs.FormatUtil.drainFormat(codec, handle, bufferInfo)
                        if (srcFormat == null) {
                            if (!src.canReadTrack(trackType)) throw RuntimeException("This should never happen!")
                            // A timeout of 0 does not wait. When no input buffer is free, the loop
                            // goes back to draining for a format before trying again.
                            val inputBufferId = codec.dequeueInputBuffer(0)
                            if (inputBufferId >= 0) {
                                sampleBuffer.buffer = handle.codec.getInputBuffer(inputBufferId)!!
                                src.readTrack(sampleBuffer)
                                codec.queueInputBuffer(
                                    inputBufferId, sampleBuffer.buffer.position(), sampleBuffer.buffer.remaining(),
                                    sampleBuffer.timeUs, if (sampleBuffer.keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                                )
                            }
                            srcFormat = null
                        }
                    }
                } finally {
                    // The probing decoder is stopped and released whether or not it gave a format.
                    codec.stop()
                    codec.release()
                }
                // The track is deselected and the source reset after probing, so later reads of
                // this source are not left mid-stream.
                src.deselectTrack()
                src.reset()
                // Even the decoder's format must pass the completeness check. The message lists
                // which keys are present for the track type.
                if (!codecs.FormatUtil.isComplete(trackType, srcFormat)) {
                    var detail = "Could not get a complete format! hasMimeType:" + srcFormat.containsKey("mime")
                    if (trackType == tracks.TrackType.VIDEO) {
                        detail += " hasWidth:" + srcFormat.containsKey("width")
                        detail += " hasHeight:" + srcFormat.containsKey("height")
                        detail += " hasFrameRate:" + srcFormat.containsKey("frame-rate")
                    } else if (trackType == tracks.TrackType.AUDIO) {
                        detail += " hasChannels:" + srcFormat.containsKey("channel-count")
                        detail += " hasSampleRate:" + srcFormat.containsKey("sample-rate")
                    }
                    throw RuntimeException(detail)
                }
            }
            if (srcFormat != null) perSourceFormats.add(srcFormat)
        }

        if (perSourceFormats.size == 0) return Pair(MediaFormat(), none)

        // Sources must agree: for example, 3 sources with only 2 audio tracks throws, while 0 of 3
        // returns absent above.
        if (perSourceFormats.size != sources.size) {
            throw IllegalStateException("Of all $trackType sources, some have a $trackType track, some don't.")
        }

        val outputFormat = MediaFormat()
        return Pair(outputFormat, strategy.createOutputFormat(perSourceFormats, outputFormat))
    }

    override fun setCallback(call: subtitles.IndexedHolder) {
        (fourth as recorder.RecordingEngine).encoderOutput = call
    }

    suspend fun runOnce() {
        // The done flag is checked without the lock for a fast return, then checked again under
        // the lock, so the update runs at most once. If `applyUpdate` throws, the signal is not
        // completed and a later call tries again.
        if ((second as jobs.DoneSignal).isDone()) return
        val mutex = first as sync.SimpleMutex
        mutex.lock()
        try {
            if (!(second as jobs.DoneSignal).isDone()) {
                applyUpdate()
                (second as jobs.DoneSignal).complete(Unit)
            }
        } finally {
            mutex.unlock(null)
        }
    }

    /**
     * Decodes one sample into on-screen bitmap cues and passes them to `subs`. Kind 17 reads a
     * sequence of typed segments. Any other kind reads one sub-picture packet using the palette
     * and plane parsed by the header constructor.
     */
    override fun parseSubtitles(input: ByteArray, offset: Int, length: Int, options: subtitles.ParseOptions, subs: util.CueSink) {
        when (kind) {
            17 -> {
                val sample = first as util.ByteReader
                // The reader is limited to `offset + length`, so reading stops at the end of this
                // sample.
                sample.reset(offset + length, input)
                sample.setPosition(offset)

                // The inflater is created on first use and reused by later calls. When `inflate`
                // returns true, the reader switches to the inflated bytes.
                if (fourth == null) fourth = Inflater()
                val inflater = fourth as Inflater
                val sampleData = second as util.ByteReader
                if (util.MediaUtil.inflate(sample, sampleData, inflater)) {
                    sample.reset(sampleData.limit, sampleData.data)
                }

                val parsedSubtitle = third as pgs.SegmentState
                // State from the previous sample is cleared so that segments from different
                // samples are never combined.
                parsedSubtitle.planeWidth = 0; parsedSubtitle.planeHeight = 0; parsedSubtitle.bitmapX = 0
                parsedSubtitle.bitmapY = 0; parsedSubtitle.bitmapWidth = 0; parsedSubtitle.bitmapHeight = 0
                val bitmapData = parsedSubtitle.bitmapData
                bitmapData.resetTo(0)
                parsedSubtitle.colorsSet = false
                val cueList = ArrayList<cues.ScreenCue>()
                // Each segment has a one-byte type and a two-byte length. Fewer than 3 bytes left
                // ends the loop.
                while (sample.bytesLeft() >= 3) {
                    val sampleEndIndex = sample.limit
                    val segmentType = sample.readUnsignedByte()
                    val segmentLength = sample.readUnsignedShort()
                    val nextSegmentIndex = sample.position + segmentLength
                    var cue: cues.ScreenCue? = null

                    // A segment that claims to run past the end moves the reader to the end, which
                    // ends the loop without using that segment.
                    if (nextSegmentIndex > sampleEndIndex) {
                        sample.setPosition(sampleEndIndex)
                    } else {
                        val colors = parsedSubtitle.colors
                        if (segmentType != 128) {
                            when (segmentType) {
                                20 -> if (segmentLength % 5 == 2) {
                                    // Palette: 5-byte entries of index, Y, Cr, Cb, alpha
                                    sample.skipBytes(2)
                                    Arrays.fill(colors, 0)
                                    // For example, a segment length of 12 (12 % 5 == 2) gives 2
                                    // entries after the 2 skipped bytes. Colors not listed stay 0.
                                    val entryCount = segmentLength / 5
                                    for (j in 0 until entryCount) {
                                        val index = sample.readUnsignedByte()
                                        val luma = sample.readUnsignedByte()
                                        val cr = sample.readUnsignedByte()
                                        val cb = sample.readUnsignedByte()
                                        val alpha = sample.readUnsignedByte()
                                        val lumaValue = luma.toDouble()
                                        val crOffset = (cr - 128).toDouble()
                                        val cbOffset = (cb - 128).toDouble()
                                        val alphaRed = (alpha shl 24) or
                                            (util.MediaUtil.clamp((1.402 * crOffset + lumaValue).toInt(), 0, 255) shl 16)
                                        // Each entry is converted from luma and chroma to RGB with
                                        // clamping to 0..255, then packed as ARGB. For example,
                                        // Y=128, Cr=128, Cb=128 with alpha 255 gives `0xFF808080`.
                                        colors[index] = (util.MediaUtil.clamp((lumaValue - 0.34414 * cbOffset - crOffset * 0.71414).toInt(), 0, 255) shl 8) or
                                            alphaRed or
                                            util.MediaUtil.clamp((cbOffset * 1.772 + lumaValue).toInt(), 0, 255)
                                    }
                                    parsedSubtitle.colorsSet = true
                                }
                                21 -> if (segmentLength >= 4) {
                                    // Bitmap data, possibly split over several segments
                                    sample.skipBytes(3)
                                    // Bit 7 of this byte marks the first fragment, which carries
                                    // the total length and the bitmap size. Later fragments only
                                    // append data.
                                    val isFirstFragment = (sample.readUnsignedByte() and 0x80) != 0
                                    var remainingSize = segmentLength - 4
                                    var valid = true
                                    if (isFirstFragment) {
                                        if (remainingSize < 7) {
                                            valid = false
                                        } else {
                                            val totalLength = sample.readUnsignedInt24()
                                            if (totalLength < 4) {
                                                valid = false
                                            } else {
                                                parsedSubtitle.bitmapWidth = sample.readUnsignedShort()
                                                parsedSubtitle.bitmapHeight = sample.readUnsignedShort()
                                                // The buffer is sized to the total length minus 4
                                                // and filled as fragments arrive. For example,
                                                // segment length 100 with total length 500 sizes it
                                                // to 496 and copies 89 bytes from this segment.
                                                bitmapData.resetTo(totalLength - 4)
                                                remainingSize = segmentLength - 11
                                            }
                                        }
                                    }
                                    if (valid) {
                                        val position = bitmapData.position
                                        val limit = bitmapData.limit
                                        if (position < limit && remainingSize > 0) {
                                            // Copying stops at the buffer's limit, so extra
                                            // fragment bytes are skipped by the jump to
                                            // `nextSegmentIndex`.
                                            val bytesToCopy = Math.min(remainingSize, limit - position)
                                            sample.readBytes(bitmapData.data, position, bytesToCopy)
                                            bitmapData.setPosition(position + bytesToCopy)
                                        }
                                    }
                                }
                                // 19 bytes cover the plane size (4), the 11 skipped bytes, and the
                                // bitmap position (4).
                                22 -> if (segmentLength >= 19) {
                                    parsedSubtitle.planeWidth = sample.readUnsignedShort()
                                    parsedSubtitle.planeHeight = sample.readUnsignedShort()
                                    sample.skipBytes(11)
                                    parsedSubtitle.bitmapX = sample.readUnsignedShort()
                                    parsedSubtitle.bitmapY = sample.readUnsignedShort()
                                }
                            }
                        } else {
                            // End of display set: build the cue from the collected segments
                            val limit = bitmapData.limit
                            // A cue is built only when the plane and bitmap sizes are non-zero,
                            // every expected bitmap byte has arrived, and a palette was seen.
                            if (parsedSubtitle.planeWidth != 0 && parsedSubtitle.planeHeight != 0 &&
                                parsedSubtitle.bitmapWidth != 0 && parsedSubtitle.bitmapHeight != 0 &&
                                limit != 0 && bitmapData.position == limit && parsedSubtitle.colorsSet
                            ) {
                                bitmapData.setPosition(0)
                                val pixelCount = parsedSubtitle.bitmapWidth * parsedSubtitle.bitmapHeight
                                val pixels = IntArray(pixelCount)
                                var pixelIndex = 0
                                while (pixelIndex < pixelCount) {
                                    // A non-zero byte is one pixel of that palette color. A zero
                                    // byte introduces a run code: code 0 writes nothing, bit 6
                                    // makes the length 14 bits using the next byte, and bit 7
                                    // reads an explicit color index, with color 0 used otherwise.
                                    val colorIndex = bitmapData.readUnsignedByte()
                                    if (colorIndex != 0) {
                                        pixels[pixelIndex] = colors[colorIndex]
                                        pixelIndex++
                                        continue
                                    }
                                    val switchBits = bitmapData.readUnsignedByte()
                                    if (switchBits != 0) {
                                        val runLength = if ((switchBits and 0x40) == 0) {
                                            switchBits and 0x3f
                                        } else {
                                            ((switchBits and 0x3f) shl 8) or bitmapData.readUnsignedByte()
                                        }
                                        val color = if ((switchBits and 0x80) == 0) {
                                            colors[0]
                                        } else {
                                            colors[bitmapData.readUnsignedByte()]
                                        }
                                        // For example, `00 83 05` fills 3 pixels with `colors[5]`,
                                        // and `00 42 10` fills 0x210, which is 528 pixels, with
                                        // `colors[0]`.
                                        val runEnd = runLength + pixelIndex
                                        Arrays.fill(pixels, pixelIndex, runEnd, color)
                                        pixelIndex = runEnd
                                    }
                                }
                                val bitmap = Bitmap.createBitmap(
                                    pixels, parsedSubtitle.bitmapWidth, parsedSubtitle.bitmapHeight, Bitmap.Config.ARGB_8888
                                )
                                val bitmapX = parsedSubtitle.bitmapX.toFloat()
                                val planeWidth = parsedSubtitle.planeWidth.toFloat()
                                val bitmapY = parsedSubtitle.bitmapY.toFloat()
                                val planeHeight = parsedSubtitle.planeHeight.toFloat()
                                // Position and size are given as fractions of the plane. For
                                // example, a bitmap at x=100 on a 1920-wide plane gives 100/1920,
                                // about 0.052.
                                val size = parsedSubtitle.bitmapWidth / planeWidth
                                val bitmapHeight = parsedSubtitle.bitmapHeight / planeHeight
                                cue = cues.ScreenCue(
                                    null, null, null,
                                    bitmap,
                                    bitmapY / planeHeight,
                                    0,
                                    0,
                                    bitmapX / planeWidth,
                                    0,
                                    Int.MIN_VALUE,
                                    -3.4028235E38f,
                                    size,
                                    bitmapHeight,
                                    false,
                                    Color.BLACK,
                                    Int.MIN_VALUE,
                                    0.0f,
                                    0
                                )
                            }
                            // State is cleared after every end segment, whether or not a cue was
                            // built, so the next display set starts from nothing.
                            parsedSubtitle.planeWidth = 0; parsedSubtitle.planeHeight = 0; parsedSubtitle.bitmapX = 0
                            parsedSubtitle.bitmapY = 0; parsedSubtitle.bitmapWidth = 0; parsedSubtitle.bitmapHeight = 0
                            bitmapData.resetTo(0)
                            parsedSubtitle.colorsSet = false
                        }
                        sample.setPosition(nextSegmentIndex)
                    }
                    if (cue != null) cueList.add(cue)
                }
                subs.accept(subtitles.TimedCues(-9223372036854775807L, -9223372036854775807L, cueList))
            }
            else -> {
                val sample = first as util.ByteReader
                sample.reset(offset + length, input)
                sample.setPosition(offset)

                if (fourth == null) fourth = Inflater()
                val inflater = fourth as Inflater
                val sampleData = second as util.ByteReader
                if (util.MediaUtil.inflate(sample, sampleData, inflater)) {
                    sample.reset(sampleData.limit, sampleData.data)
                }

                val spuReader = third as vobsub.SpuState
                // These flags are reset for each packet. Only the palette and plane from the
                // header persist between calls.
                spuReader.hasColors = false
                spuReader.boundingBox = null
                spuReader.topFieldOffset = -1
                spuReader.bottomFieldOffset = -1

                val packetSize = sample.bytesLeft()
                var cue: cues.ScreenCue? = null
                // The packet's first two bytes must equal its whole length. Otherwise no cue is
                // produced and an empty list is emitted.
                if (packetSize >= 2 && sample.readUnsignedShort() == packetSize) {
                    if (spuReader.palette == null) {
                        util.MediaLog.warn("VobsubParser", "Skipping SPU (no palette)")
                    } else if (spuReader.hasPlane) {
                        // Walk the chain of control sequences
                        val base = sample.position - 2
                        // Offsets inside the packet are relative to its first byte, so `base` is
                        // added to the control table offset read here.
                        sample.setPosition(sample.readUnsignedShort() + base)
                        while (true) {
                            var hasNext: Boolean
                            if (sample.bytesLeft() < 4) {
                                hasNext = false
                            } else {
                                val sequenceStart = sample.position
                                sample.skipBytes(2)
                                val nextSequence = sample.readUnsignedShort() + base
                                // The chain ends when a sequence points to itself or past the
                                // sample's limit. That last sequence runs to the limit.
                                hasNext = nextSequence != sequenceStart && nextSequence < sample.limit
                                val sequenceEnd = if (hasNext) nextSequence else sample.limit
                                var keepParsing = true
                                while (sample.position < sequenceEnd && keepParsing) {
                                    val command = sample.readUnsignedByte()
                                    // Command 255 ends the current sequence, and commands 0 to 2
                                    // take no arguments. Any command that cannot be completed
                                    // stops parsing of this sequence but not the chain.
                                    keepParsing = if (command == 255) {
                                        false
                                    } else {
                                        val colors = spuReader.colors
                                        when (command) {
                                            0, 1, 2 -> true
                                            3 -> if (sample.bytesLeft() < 2) {
                                                util.MediaLog.warn("VobsubParser", "Incomplete color command")
                                                false
                                            } else {
                                                val high = sample.readUnsignedByte()
                                                val low = sample.readUnsignedByte()
                                                // Each nibble indexes the header palette. The first
                                                // byte's high nibble sets `colors[3]` and the second
                                                // byte's low nibble sets `colors[0]`.
                                                colors[3] = vobsub.SpuState.paletteColor(spuReader.palette, high shr 4)
                                                colors[2] = vobsub.SpuState.paletteColor(spuReader.palette, high and 0xf)
                                                colors[1] = vobsub.SpuState.paletteColor(spuReader.palette, low shr 4)
                                                colors[0] = vobsub.SpuState.paletteColor(spuReader.palette, low and 0xf)
                                                spuReader.hasColors = true
                                                true
                                            }
                                            4 -> if (sample.bytesLeft() < 2) {
                                                util.MediaLog.warn("VobsubParser", "Incomplete alpha command")
                                                false
                                            } else if (!spuReader.hasColors) {
                                                util.MediaLog.warn("VobsubParser", "Ignoring alpha command before color command")
                                                false
                                            } else {
                                                val high = sample.readUnsignedByte()
                                                val low = sample.readUnsignedByte()
                                                colors[3] = vobsub.SpuState.applyAlpha(colors[3], high shr 4)
                                                colors[2] = vobsub.SpuState.applyAlpha(colors[2], high and 0xf)
                                                colors[1] = vobsub.SpuState.applyAlpha(colors[1], low shr 4)
                                                colors[0] = vobsub.SpuState.applyAlpha(colors[0], low and 0xf)
                                                true
                                            }
                                            5 -> if (sample.bytesLeft() < 6) {
                                                util.MediaLog.warn("VobsubParser", "Incomplete area command")
                                                false
                                            } else {
                                                val b0 = sample.readUnsignedByte()
                                                val b1 = sample.readUnsignedByte()
                                                val b2 = sample.readUnsignedByte()
                                                val b3 = sample.readUnsignedByte()
                                                val b4 = sample.readUnsignedByte()
                                                val b5 = sample.readUnsignedByte()
                                                // Coordinates are 12 bits each, and right and bottom
                                                // are made exclusive by adding 1. For example, bytes
                                                // `00 02 CF` give left 0 and right 0x2CF + 1, which
                                                // is 720.
                                                spuReader.boundingBox = Rect(
                                                    (b0 shl 4) or (b1 shr 4),
                                                    (b3 shl 4) or (b4 shr 4),
                                                    (((b1 and 0xf) shl 8) or b2) + 1,
                                                    (((b4 and 0xf) shl 8) or b5) + 1
                                                )
                                                true
                                            }
                                            6 -> if (sample.bytesLeft() < 4) {
                                                util.MediaLog.warn("VobsubParser", "Incomplete offsets command")
                                                false
                                            } else {
                                                spuReader.topFieldOffset = sample.readUnsignedShort()
                                                spuReader.bottomFieldOffset = sample.readUnsignedShort()
                                                true
                                            }
                                            else -> {
                                                callbacks.Messages.logWithCode(command, "Unrecognized command: ", "VobsubParser")
                                                false
                                            }
                                        }
                                    }
                                }
                                if (hasNext) sample.setPosition(nextSequence)
                            }
                            if (!hasNext) break
                        }
                    } else {
                        util.MediaLog.warn("VobsubParser", "Skipping SPU (no plane)")
                    }

                    // A bitmap is decoded only with a palette, a plane, colors, a box of at least
                    // 2x2, and both field offsets.
                    if (spuReader.palette != null && spuReader.hasPlane && spuReader.hasColors) {
                        val box = spuReader.boundingBox
                        if (box != null && spuReader.topFieldOffset != -1 && spuReader.bottomFieldOffset != -1 &&
                            box.width() >= 2 && box.height() >= 2
                        ) {
                            // Decode SPU bitmap. De-interlace by decoding the two fields in two passes.
                            val width = box.width()
                            val bitmapData = IntArray(box.height() * width)
                            val bitReader = extractors.BitReader()

                            // `sample.limit - packetSize` is the position where the packet
                            // started, so each field offset is turned into an absolute position.
                            // The top field is decoded first, then the bottom field into the same
                            // pixel array.
                            sample.setPosition(spuReader.topFieldOffset + sample.limit - packetSize)
                            bitReader.reset(sample)
                            spuReader.decodeField(bitReader, true, box, bitmapData)

                            sample.setPosition(spuReader.bottomFieldOffset + sample.limit - packetSize)
                            bitReader.reset(sample)
                            spuReader.decodeField(bitReader, false, box, bitmapData)

                            val bitmap = Bitmap.createBitmap(bitmapData, box.width(), box.height(), Bitmap.Config.ARGB_8888)
                            // The cue's position and size are fractions of the plane size read
                            // from the header.
                            val horizontalPosition = box.left.toFloat() / spuReader.planeWidth
                            val verticalPosition = box.top.toFloat() / spuReader.planeHeight
                            val size = box.width().toFloat() / spuReader.planeWidth
                            val sizeHeight = box.height().toFloat() / spuReader.planeHeight

                            cue = cues.ScreenCue(
                                null,
                                null,
                                null,
                                bitmap,
                                verticalPosition,
                                0,
                                0,
                                horizontalPosition,
                                0,
                                Int.MIN_VALUE,
                                -3.4028235E38f,
                                size,
                                sizeHeight,
                                false,
                                Color.BLACK,
                                Int.MIN_VALUE,
                                0.0f,
                                0
                            )
                        }
                    }
                }

                val cueList = if (cue != null) {
                    immutable.FrozenList.of(cue)
                } else {
                    immutable.ArrayBackedList.EMPTY
                }
                subs.accept(subtitles.TimedCues(-9223372036854775807L, 5000000L, cueList))
            }
        }
    }

    override fun flush() {
        (first as concurrentfutures.ResultCompleter).complete(null)
    }

    /**
     * Always reports 2, whatever the instance's kind or slots.
     */
    override fun getTrackCount(): Int = 2

}
