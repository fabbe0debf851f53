package com.dordatro.desktop.core.embedding

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.platform.AppDataDirectory
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Loads the bundled embedding model's weights and tokenizer configuration, validating the `safetensors` file's
 * structure and the tokenizer's shape on the way in.
 *
 * The files are resolved from [candidateDirectories], tried in order; the first directory that holds all of them
 * wins. When none does, [load] raises [DocumentError.EmbeddingModelUnavailable]. Every file's SHA-256 is checked
 * against [expectedSha256] before it is parsed.
 *
 * `safetensors` layout: an 8-byte little-endian header length, a JSON header mapping tensor names to a dtype, a
 * shape and two byte offsets relative to the end of that header, then the raw tensor data.
 */
internal class ModelAssets(
  private val candidateDirectories: List<Path>,
  private val expectedSha256: Map<String, String> = EXPECTED_SHA256,
) {
  /**
   * Resolve, checksum and parse the bundled assets. A missing model surfaces as
   * [DocumentError.EmbeddingModelUnavailable]; a checksum mismatch or a malformed `safetensors` / tokenizer
   * structure as [DocumentError.EmbeddingModelCorrupt].
   *
   * The candidate directories are probed for a *complete* set of files, in priority order.
   *
   * Each file is hashed against [expectedSha256] before any of it is read, and a mismatch raises
   * [DocumentError.EmbeddingModelCorrupt] without parsing.
   */
  fun load(): LoadedModelAssets {
    // A directory missing even one expected file is passed over, so a partial install is never
    // mixed with files from another directory.
    val directory =
      candidateDirectories.firstOrNull { directory -> hasAllFiles(directory) }
        ?: throw DocumentException(DocumentError.EmbeddingModelUnavailable)
    // Checksums run before parsing, so structural checks only ever see bytes that match the pinned
    // hashes.
    verifyChecksums(directory)
    return parseVerified(directory)
  }

  private fun parseVerified(directory: Path): LoadedModelAssets =
    try {
      parse(directory)
    } catch (exception: Exception) {
      // Structural parse (`IllegalArgumentException`), JSON parse (`SerializationException`) and residual I/O
      // (`IOException`) failures are mapped to the corrupt-assets error so callers have a single typed error.
      // Already-typed `DocumentException`s and any other failure propagate untouched.
      throw exception.asTypedCorruption()
    }

  private fun Exception.asTypedCorruption(): Throwable = when (this) {
    is DocumentException -> this
    is IllegalArgumentException, is SerializationException, is IOException ->
      DocumentException(DocumentError.EmbeddingModelCorrupt, this)
    else -> this
  }

  /** True when every file a valid model needs is present in [directory]. */
  private fun hasAllFiles(directory: Path): Boolean = expectedSha256.keys.all { fileName -> Files.isRegularFile(directory.resolve(fileName)) }

  /**
   * Check every bundled file's SHA-256 against [expectedSha256] before any of it is parsed. Stops at the first
   * mismatch — the model is all-or-nothing.
   *
   * Unlike the parsing step of [load], this runs outside [parseVerified]'s try block, so its I/O must raise a
   * typed error itself: a file that vanished or turned unreadable between the [hasAllFiles] probe and the hash
   * is an unavailable model.
   */
  private fun verifyChecksums(directory: Path) {
    for ((fileName, expected) in expectedSha256) {
      val file = directory.resolve(fileName)
      val actual = sha256(file)
      // The computed hash is always lowercase, so the comparison ignores case to accept expected
      // values written in uppercase.
      if (!actual.equals(expected, ignoreCase = true)) {
        throw DocumentException(DocumentError.EmbeddingModelCorrupt)
      }
    }
  }

  /** Lowercase hex SHA-256 of [file]'s bytes, streamed through a reused buffer so a large model never loads whole. */
  private fun sha256(file: Path): String =
    try {
      Files.newInputStream(file).use { input -> streamedSha256(input) }
    } catch (exception: IOException) {
      // The hash runs outside `parseVerified`'s typed-mapping try, so an I/O failure here must be typed itself.
      throw DocumentException(DocumentError.EmbeddingModelUnavailable, exception)
    }

  /** Lowercase hex SHA-256 of [input], streamed through a reused buffer so a large model never loads whole. */
  private fun streamedSha256(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(HASH_BUFFER_BYTES)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      digest.update(buffer, 0, read)
    }
    // "%02x" turns each signed byte into its unsigned two-digit form, so -1 becomes "ff". The
    // 32-byte digest yields 64 lowercase hex characters.
    return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
  }

  /** Parse one bundled-assets directory that [hasAllFiles] and [verifyChecksums] have already accepted. */
  private fun parse(directory: Path): LoadedModelAssets {
    // Reading config.json first means a malformed config fails before the large tensor file is
    // opened.
    val normalize = parseNormalizeFlag(file = directory.resolve("config.json"))
    val tokenizerFile = directory.resolve("tokenizer.json")
    val tensorFile = directory.resolve("model.safetensors")
    val embeddingTable =
      FileChannel.open(tensorFile, StandardOpenOption.READ).use { channel ->
        readTable(channel)
      }
    return LoadedModelAssets(
      table = embeddingTable,
      normalize = normalize,
      unknownTokenId = findUnknownTokenId(tokenizerFile),
      tokenizerPath = tokenizerFile,
    )
  }

  /** Validate and cross-check the three tensors the embedding path needs, then build the [EmbeddingTable]. */
  private fun readTable(channel: FileChannel): EmbeddingTable {
    val tensors = readHeader(channel)
    val embeddings = tensors["embeddings"] ?: throw IllegalArgumentException("missing 'embeddings' tensor")
    require(embeddings.dtype == "I8" || embeddings.dtype == "F32") { "unexpected embeddings dtype ${embeddings.dtype}" }
    require(embeddings.shape.size == 2) { "embeddings must be 2-dimensional" }
    val (rows, dimensions) = embeddings.shape
    require(rows > 0 && dimensions > 0) { "embeddings shape must be positive" }
    // The whole table lives in one array, so rows × dimensions must fit in an Int. multiplyExact
    // throws on overflow instead of wrapping to a small or negative size.
    val count = Math.multiplyExact(rows, dimensions)
    // The dtype check above means exactly one of `bytes` and `spilledFloats` is non-null.
    val bytes = if (embeddings.dtype == "I8") ByteArray(count) else null
    val spilledFloats = if (embeddings.dtype == "F32") FloatArray(count) else null
    val reader = TensorReader(channel)
    bytes?.let { target -> reader.readBytes(embeddings, target) }
    spilledFloats?.let { target -> reader.readFloats(embeddings, target) }
    return EmbeddingTable(
      dimensions = dimensions,
      vocabularySize = rows,
      int8 = bytes,
      f32 = spilledFloats,
      weights = readWeights(reader, tensors["weights"], rows),
      mapping = readMapping(reader, tensors["mapping"], rows),
    )
  }

  private fun readWeights(reader: TensorReader, tensor: Tensor?, rows: Int): FloatArray {
    // Absent weights mean every row gets a weight of 1.
    if (tensor == null) return FloatArray(rows) { 1f }
    require(tensor.dtype == "F32") { "unexpected weights dtype ${tensor.dtype}" }
    require(tensor.shape == listOf(rows)) { "weights/embeddings vocab mismatch" }
    return FloatArray(rows).also { target -> reader.readFloats(tensor, target) }
  }

  /** The weighted-vocabulary row remap; absence means the identity mapping (every token row is its own). */
  private fun readMapping(reader: TensorReader, tensor: Tensor?, rows: Int): IntArray {
    if (tensor == null) return IntArray(rows) { row -> row }
    require(tensor.dtype == "I64") { "unexpected mapping dtype ${tensor.dtype}" }
    require(tensor.shape == listOf(rows)) { "mapping/embeddings vocab mismatch" }
    // readLongs does no size check of its own. Without this check, a segment longer than rows × 8
    // would make the sink write past the end of `mapping`.
    require(tensor.byteCount == rows.toLong() * Long.SIZE_BYTES) { "tensor size does not match its shape" }
    val mapping = IntArray(rows)
    reader.readLongs(tensor) { index, row ->
      require(row in 0..<rows.toLong()) { "mapping row out of range" }
      mapping[index] = row.toInt()
    }
    return mapping
  }

  /** The model's own `normalize` flag; defaults to true when it is absent. */
  private fun parseNormalizeFlag(file: Path): Boolean {
    val config = Json.parseToJsonElement(Files.readString(file)).jsonObject
    // A non-boolean `normalize` value also falls back to true. A non-primitive value throws and is
    // reported as corrupt.
    return config["normalize"]?.jsonPrimitive?.booleanOrNull ?: true
  }

  private fun readHeader(channel: FileChannel): Map<String, Tensor> {
    val fileSize = channel.size()
    // The file must be larger than the 8-byte length prefix, or there is no room for a header.
    require(fileSize > HEADER_LENGTH_BYTES) { "safetensors file too small" }
    val lengthBuffer = ByteBuffer.allocate(HEADER_LENGTH_BYTES).order(ByteOrder.LITTLE_ENDIAN)
    channel.readFully(lengthBuffer, 0)
    val headerLength = lengthBuffer.flip().getLong()
    // Capping the length at MAX_HEADER_BYTES and at the bytes left after the length prefix keeps
    // the toInt() below exact. It also stops the allocation from exceeding what the file can
    // supply.
    require(headerLength in 1..minOf(MAX_HEADER_BYTES, fileSize - HEADER_LENGTH_BYTES)) { "invalid safetensors header length" }
    val headerBuffer = ByteBuffer.allocate(headerLength.toInt())
    channel.readFully(headerBuffer, HEADER_LENGTH_BYTES.toLong())
    val dataStart = HEADER_LENGTH_BYTES + headerLength
    val header = Json.parseToJsonElement(String(headerBuffer.array(), Charsets.UTF_8)).jsonObject
    val tensors = LinkedHashMap<String, Tensor>()
    for ((name, entry) in header) {
      // `__metadata__` is the one header key that is not a tensor, so it is skipped.
      if (name == "__metadata__") continue
      val obj = entry.jsonObject
      val dtype = obj["dtype"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("tensor '$name' missing dtype")
      val shape =
        obj["shape"]?.jsonArray?.map { dim ->
          dim.jsonPrimitive.intOrNull ?: throw IllegalArgumentException("tensor '$name' has a non-integer dimension")
        } ?: throw IllegalArgumentException("tensor '$name' missing shape")
      val offsets =
        obj["data_offsets"]?.jsonArray?.map { offset ->
          offset.jsonPrimitive.longOrNull ?: throw IllegalArgumentException("tensor '$name' has a non-integer offset")
        } ?: throw IllegalArgumentException("tensor '$name' missing data_offsets")
      require(offsets.size == 2) { "tensor '$name' data_offsets must have two entries" }
      val (start, end) = offsets
      // Offsets are relative to dataStart, not to the file start. start ≤ end keeps byteCount
      // non-negative, and the end bound keeps every later positional read inside the file.
      require(start in 0..end && dataStart + end <= fileSize) { "tensor '$name' offsets out of bounds" }
      tensors[name] = Tensor(dtype, shape, dataStart + start, dataStart + end)
    }
    return tensors
  }

  /**
   * The tokenizer's unknown-token id: its `unk_id`, else the WordPiece vocabulary's id for `unk_token`, otherwise
   * [NO_UNKNOWN_TOKEN].
   */
  private fun findUnknownTokenId(tokenizerFile: Path): Int {
    val content = Files.readString(tokenizerFile)
    val model = TOKENIZER_JSON.decodeFromString<TokenizerHeader>(content).model ?: return NO_UNKNOWN_TOKEN
    // An explicit `unk_id` wins even when `unk_token` is also present.
    model.unknownId?.let { return it }
    val unknownToken = model.unknownToken ?: return NO_UNKNOWN_TOKEN
    // The second, full decode happens only for WordPiece, since only that type's `vocab` is read
    // here as a token-to-id map.
    return if (model.type == "WordPiece") {
      TOKENIZER_JSON
        .decodeFromString<WordPieceTokenizer>(content)
        .model
        .vocab[unknownToken] ?: NO_UNKNOWN_TOKEN
    } else {
      NO_UNKNOWN_TOKEN
    }
  }

  companion object {
    /** The directory name of the model this app uses. */
    const val MODEL_DIRECTORY = "potion-multilingual-128m"

    /** The model revision directory the checksums below belong to. */
    const val REVISION_DIRECTORY = "73908c34"

    /** Expected SHA-256 (lowercase hex) of each bundled file. */
    val EXPECTED_SHA256: Map<String, String> =
      mapOf(
        "model.safetensors" to "dcdc5d78e73e85540e39c82acf67925bb91d105e182bbf93aca6586c9755d0ed",
        "tokenizer.json" to "19f1909063da3cfe3bd83a782381f040dccea475f4816de11116444a73e1b6a1",
        "config.json" to "acd12aca70aba506a304ca0b2e75f0e1cdfd2dd850be9a88b2f5613add67187c",
      )

    private const val HEADER_LENGTH_BYTES = 8

    /** Streaming-hash read window; large enough to amortise the read syscalls over a large model. */
    private const val HASH_BUFFER_BYTES = 64 * 1024

    /** Bulk-read window for tensor data; bounds the heap usage of every read independently of the model size. */
    private const val COPY_BUFFER_BYTES = 1 shl 20

    /**
     * Upper bound on the header length read from disk. The cap bounds the heap allocation against a corrupt or
     * replaced file, and keeps the exact-size allocation in [Int] range.
     */
    private const val MAX_HEADER_BYTES = 100L * 1024 * 1024

    /** The tokenizer id reported when no unknown token is known. */
    private const val NO_UNKNOWN_TOKEN = -1

    /**
     * tokenizer.json holds many more fields than the few read here. Without ignoreUnknownKeys,
     * decoding would fail on them.
     */
    private val TOKENIZER_JSON = Json { ignoreUnknownKeys = true }

    /**
     * The on-disk locations, in priority order: the directory named by the `compose.application.resources.dir`
     * system property (when set), a working-directory-relative `assets` dir, the machine-wide data directory (when
     * there is one), then the user data directory. Each is suffixed with `models/<model>/<revision>`.
     */
    fun defaultCandidates(appDataDirectory: AppDataDirectory): List<Path> {
      val suffix = listOf("models", MODEL_DIRECTORY, REVISION_DIRECTORY)
      fun Path.under(): Path = suffix.fold(this) { parent, part -> parent.resolve(part) }
      val bundledResources =
        System.getProperty("compose.application.resources.dir")?.let { Path.of(it).under() }
      val repoRootAssets = Path.of("assets").under()
      val machineWideRoot = AppDataDirectory.machineWide()?.under()
      val userRoot = appDataDirectory.resolveLocal().under()
      // The order here is the search priority: load picks the first directory that holds every
      // file. Null entries (an unset property or no machine-wide directory) are dropped.
      return listOfNotNull(bundledResources, repoRootAssets, machineWideRoot, userRoot)
    }

    private fun FileChannel.readFully(target: ByteBuffer, position: Long) {
      var cursor = position
      while (target.hasRemaining()) {
        // Positional reads leave the channel's own position untouched. A read may return fewer
        // bytes than asked, so the loop continues until the buffer is full, and -1 means the file
        // ended first.
        val read = read(target, cursor)
        if (read < 0) throw IOException("safetensors file truncated")
        cursor += read
      }
    }
  }

  /**
   * Reads tensor data through the channel with positional reads, one window of at most [COPY_BUFFER_BYTES] at a
   * time, so the working heap stays bounded.
   */
  private class TensorReader(private val channel: FileChannel) {
    private val buffer = ByteBuffer.allocate(COPY_BUFFER_BYTES).order(ByteOrder.LITTLE_ENDIAN)

    /** Copy the whole size-checked tensor segment into [target]. */
    fun readBytes(tensor: Tensor, target: ByteArray) {
      // I8 data needs no decoding, so the target array is wrapped and filled directly, without
      // going through the window buffer.
      require(tensor.byteCount == target.size.toLong()) { "tensor size does not match its shape" }
      channel.readFully(ByteBuffer.wrap(target), tensor.start)
    }

    /** Decode the tensor's little-endian `float32` into [target]. */
    fun readFloats(tensor: Tensor, target: FloatArray) {
      require(tensor.byteCount == target.size.toLong() * Float.SIZE_BYTES) { "tensor size does not match its shape" }
      var index = 0
      withBuffer(tensor) { window ->
        val floats = window.asFloatBuffer()
        val count = floats.remaining()
        floats.get(target, index, count)
        index += count
      }
    }

    /** Stream the tensor's little-endian `int64` as (element index, value) pairs. */
    fun readLongs(tensor: Tensor, sink: (index: Int, value: Long) -> Unit) {
      var index = 0
      withBuffer(tensor) { window ->
        val longs = window.asLongBuffer()
        while (longs.hasRemaining()) sink(index++, longs.get())
      }
    }

    /** Hand [consume] the tensor's bytes one bounded, little-endian-ordered window at a time. */
    private fun withBuffer(tensor: Tensor, consume: (ByteBuffer) -> Unit) {
      var position = tensor.start
      while (position < tensor.end) {
        buffer.clear()
        // Each window is the smaller of 1 MiB and what is left of the tensor, so a 2.5 MiB tensor
        // arrives as 1 MiB, 1 MiB and 0.5 MiB. Because 1 MiB is a multiple of both 4 and 8, no
        // float32 or int64 is ever split across two windows.
        buffer.limit(minOf(COPY_BUFFER_BYTES.toLong(), tensor.end - position).toInt())
        channel.readFully(buffer, position)
        position += buffer.limit()
        // The float and long views created by callers inherit this little-endian order. After the
        // read fills the window up to its limit, flip rewinds it to start at 0.
        consume(buffer.flip().order(ByteOrder.LITTLE_ENDIAN))
      }
    }
  }

  /** One safetensors tensor: its dtype, its shape and the byte range of its data within the file. */
  private class Tensor(
    val dtype: String,
    val shape: List<Int>,
    val start: Long,
    val end: Long,
  ) {
    val byteCount: Long get() = end - start
  }

  @Serializable
  private class TokenizerHeader(
    val model: TokenizerModelHeader? = null,
  )

  @Serializable
  private class TokenizerModelHeader(
    val type: String? = null,
    @SerialName("unk_id") val unknownId: Int? = null,
    @SerialName("unk_token") val unknownToken: String? = null,
  )

  @Serializable
  private class WordPieceTokenizer(
    val model: WordPieceModel,
  )

  @Serializable
  private class WordPieceModel(
    val vocab: Map<String, Int> = emptyMap(),
  )
}
