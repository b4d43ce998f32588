/*
 * Downloads audio tracks over HTTPS and stores each one encrypted in its own file in the app's
 * no-backup storage, then decrypts those files with random access for playback. A download checks
 * the vault quota and free device space, then streams the body into a temporary file. The body is
 * encrypted with AES-CTR under a fresh per-file key, and that key is itself wrapped by the master
 * key with AES-GCM. The length field in the header is patched last, and then the temporary file is
 * renamed into place. The in-memory `entries` map holds the only index of stored tracks; it starts
 * empty until `reconcileStoredEntries` loads persisted records, and every change is pushed to the
 * public state flows through `publishSnapshot`. `openDecryptedSession` parses a file header and
 * returns a session that can seek to any plaintext offset by deriving the CTR counter for that
 * block.
 */
package com.example.data.offline

import android.content.Context
import android.net.Uri
import android.os.StatFs
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request

/**
 * One instance manages one vault directory; the HTTP client is fetched from the provider on every
 * download, and `maxVaultBytes` caps the summed on-disk size of all stored files.
 */
class OfflineVaultManager(
    context: Context,
    private val okHttpProvider: () -> okhttp3.OkHttpClient,
    private val masterKeyProvider: VaultMasterKeyProvider = AndroidKeystoreVaultMasterKeyProvider(),
    val maxVaultBytes: Long = DEFAULT_MAX_VAULT_BYTES
) {
    /**
     * The application context is kept instead of the caller's context, so the manager holds no
     * reference to a shorter-lived component.
     */
    private val appContext = context.applicationContext
    /**
     * Files under `noBackupFilesDir` are excluded from Android auto-backup. The directory and its
     * `.nomedia` marker are created eagerly at construction, and the marker keeps media scanners
     * from indexing the encrypted files.
     */
    private val vaultDir: File = File(appContext.noBackupFilesDir, VAULT_DIR_NAME).apply {
        if (!exists()) mkdirs()
        File(this, ".nomedia").apply { if (!exists()) runCatching { createNewFile() } }
    }
    /**
     * Computed once on first use, as the prefix against which every resolved file path is checked.
     */
    private val vaultCanonicalDir: String by lazy { vaultDir.canonicalPath }

    /**
     * Keyed by trackId. A track appears here only after its file has been fully written and
     * renamed, or after reconciliation has confirmed the file on disk.
     */
    private val entries = ConcurrentHashMap<String, VaultStoredEntry>()
    /**
     * Holds at most one running job per track; starting a new download for the same track cancels
     * the previous job.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()
    private val secureRandom = SecureRandom()

    private val _downloadedTrackIds = MutableStateFlow<Set<String>>(emptySet())
    val downloadedTrackIds: StateFlow<Set<String>> = _downloadedTrackIds.asStateFlow()

    /**
     * Progress per track: -1f means the total size is unknown, otherwise the value is a fraction
     * from 0 to 1. A key is present exactly while a download is in flight.
     */
    private val _activeDownloads = MutableStateFlow<Map<String, Float>>(emptyMap())
    val activeDownloads: StateFlow<Map<String, Float>> = _activeDownloads.asStateFlow()

    private val _usedBytes = MutableStateFlow(0L)
    val usedBytes: StateFlow<Long> = _usedBytes.asStateFlow()

    /**
     * Runs on the IO dispatcher and reports every expected failure as a `DownloadTrackOutcome`
     * instead of throwing. Quota and space problems are checked before the request, again after
     * the server's content length is known, and once more per chunk while writing.
     */
    suspend fun downloadAndEncryptTrack(
        trackId: String,
        streamUrl: String,
        expectedSizeBytes: Long = 0L
    ): DownloadTrackOutcome = withContext(Dispatchers.IO) {
        ensureVaultInitialized()
        // Plain-HTTP and other schemes are refused before any network or file work happens.
        if (!streamUrl.startsWith("https://", ignoreCase = true)) {
            return@withContext DownloadTrackOutcome.Failed("Endereço de download inválido.")
        }

        // A track counts as already stored only when both the index entry and a large-enough file
        // exist, so a missing file forces a fresh download.
        val existing = entries[trackId]
        if (existing != null && isDownloaded(trackId)) {
            return@withContext DownloadTrackOutcome.Success(existing)
        }

        // If the caller has no Job in its context, nothing is registered and `cancelDownload`
        // cannot reach this download.
        val job = currentCoroutineContext()[Job]
        job?.let {
            activeJobs.put(trackId, it)?.cancel()
        }

        // The file name is derived from a hash of the trackId, so the trackId itself never appears
        // in the path.
        val finalFileName = computeVaultFileName(trackId)
        val finalFile = resolveSafeVaultFile(finalFileName)
            ?: return@withContext DownloadTrackOutcome.Failed("Caminho inválido no cofre offline.")
        val tmpFile = resolveSafeVaultFile("$finalFileName$TMP_SUFFIX")
            ?: return@withContext DownloadTrackOutcome.Failed("Caminho temporário inválido no cofre offline.")

        // The track's own previous entry is excluded so that a re-download replaces its old size
        // instead of counting it twice. Example: with A at 300 MiB and B at 200 MiB,
        // re-downloading B gives 300 MiB.
        val usedBeforeThis = entries.values.filter { it.trackId != trackId }.sumOf { it.encryptedFileBytes }
        if (usedBeforeThis >= maxVaultBytes) {
            activeJobs.remove(trackId)
            return@withContext DownloadTrackOutcome.QuotaExceeded(usedBeforeThis, maxVaultBytes)
        }
        // Example: with a 1 GiB cap, 900 MiB already used and 150 MiB expected, the sum 900 MiB +
        // 150 MiB + 128 bytes exceeds the cap, so the result is QuotaExceeded before any request
        // is made.
        if (expectedSizeBytes > 0L && usedBeforeThis + expectedSizeBytes + HEADER_OVERHEAD_ESTIMATE > maxVaultBytes) {
            activeJobs.remove(trackId)
            return@withContext DownloadTrackOutcome.QuotaExceeded(usedBeforeThis, maxVaultBytes)
        }

        // A usable space of 0 falls back to StatFs. If StatFs also throws, Long.MAX_VALUE makes
        // the device-space check always pass.
        val deviceFreeBytes = vaultDir.usableSpace.takeIf { it > 0L }
            ?: runCatching { StatFs(vaultDir.absolutePath).availableBytes }.getOrDefault(Long.MAX_VALUE)
        // With a known size, the device needs that size plus 16 MiB of headroom; with no size
        // hint, it needs a flat 32 MiB.
        val minNeededOnDevice = if (expectedSizeBytes > 0L) {
            expectedSizeBytes + DEVICE_HEADROOM_BYTES
        } else {
            MIN_DEVICE_FREE_BYTES
        }
        if (deviceFreeBytes < minNeededOnDevice) {
            activeJobs.remove(trackId)
            return@withContext DownloadTrackOutcome.InsufficientDeviceSpace(
                "Espaço livre insuficiente no aparelho para salvar esta música."
            )
        }

        // The track is marked as downloading, with indeterminate progress, before any network
        // work, so `isDownloading` becomes true from here until the finally block.
        _activeDownloads.update { it + (trackId to -1f) }

        var overallProgress = -1f
        // Declared outside the try block so the cancellation handler can abort the in-flight HTTP
        // call.
        var downloadCall: Call? = null

        return@withContext try {
            val request = Request.Builder().url(streamUrl).get().build()
            val call = okHttpProvider().newCall(request)
            downloadCall = call
            // `execute` blocks this IO thread. Cancelling the coroutine does not interrupt it,
            // which is why the catch block cancels the call itself.
            val response = call.execute()
            // `use` closes the response on every early return from the `download` label as well as
            // on normal completion.
            response.use download@{ resp ->
                if (!resp.isSuccessful) {
                    return@download DownloadTrackOutcome.Failed("Não foi possível baixar agora (HTTP ${resp.code}).")
                }
                val body = resp.body ?: return@download DownloadTrackOutcome.Failed("Arquivo de áudio vazio.")
                val contentLength = body.contentLength()
                // OkHttp reports -1 when the length is unknown, so these checks run only for a
                // positive server-declared size. They repeat the pre-checks using the real size,
                // which may differ from `expectedSizeBytes`.
                if (contentLength > 0L && usedBeforeThis + contentLength + HEADER_OVERHEAD_ESTIMATE > maxVaultBytes) {
                    return@download DownloadTrackOutcome.QuotaExceeded(usedBeforeThis, maxVaultBytes)
                }
                if (contentLength > 0L && deviceFreeBytes < contentLength + DEVICE_HEADROOM_BYTES) {
                    return@download DownloadTrackOutcome.InsufficientDeviceSpace(
                        "Espaço livre insuficiente no aparelho para concluir o download."
                    )
                }
                // Removes a leftover temporary file from an earlier interrupted attempt.
                if (tmpFile.exists()) tmpFile.delete()

                // Each file gets its own random 256-bit data key and 16-byte CTR starting counter,
                // so no two files share keystream.
                val dek = ByteArray(32).also(secureRandom::nextBytes)
                val ctrIv = ByteArray(16).also(secureRandom::nextBytes)
                val masterKey = masterKeyProvider.getOrCreateMasterKey()
                // The cipher is initialised without an IV, so the provider generates one. It is
                // read back from `gcmCipher.iv` and stored in the header, and the wrapped key it
                // produces includes the GCM tag.
                val gcmCipher = Cipher.getInstance(MASTER_GCM_TRANSFORM).apply {
                    init(Cipher.ENCRYPT_MODE, masterKey)
                }
                val masterIv = gcmCipher.iv
                val wrappedDek = gcmCipher.doFinal(dek)
                // The plaintext length is written as 0 as a placeholder; a file left in that state
                // is still readable because `readAndUnwrapHeader` falls back to the real payload
                // size.
                val headerBytes = buildVaultHeader(masterIv, wrappedDek, ctrIv, plaintextLength = 0L)
                // Offset of the plaintext-length field, patched once the payload is fully written.
                val lengthFieldOffset = VAULT_MAGIC.size + 1 + 1 + masterIv.size + 2 + wrappedDek.size + ctrIv.size

                // CTR with no padding keeps the ciphertext exactly as long as the plaintext and
                // lets any byte offset be decrypted independently, which is what
                // `VaultDecryptSession.seek` relies on.
                val payloadCipher = Cipher.getInstance(PAYLOAD_CTR_TRANSFORM).apply {
                    init(
                        Cipher.ENCRYPT_MODE,
                        SecretKeySpec(dek, "AES"),
                        IvParameterSpec(ctrIv)
                    )
                }

                var totalPlainBytes = 0L
                val input = body.byteStream()
                val buffer = ByteArray(IO_BUFFER_SIZE)
                var lastReportedProgress = -1f

                input.use {
                    RandomAccessFile(tmpFile, "rw").use { raf ->
                        raf.setLength(0L)
                        raf.write(headerBytes)
                        while (true) {
                            // Checks for cancellation between chunks. On the JVM the coroutine
                            // cancellation exception is
                            // `java.util.concurrent.CancellationException`, so it lands in the
                            // Cancelled branch below.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read <= 0) break
                            val nextTotal = totalPlainBytes + read
                            // This check covers bodies with an unknown length by counting actual
                            // bytes. Example: with 1000 MiB used elsewhere and a 1 GiB cap, the
                            // download aborts as soon as header plus payload would pass 24 MiB.
                            if (headerBytes.size + usedBeforeThis + nextTotal > maxVaultBytes) {
                                raf.close()
                                tmpFile.delete()
                                return@download DownloadTrackOutcome.QuotaExceeded(usedBeforeThis, maxVaultBytes)
                            }
                            val chunk = payloadCipher.update(buffer, 0, read)
                            if (chunk != null && chunk.isNotEmpty()) {
                                raf.write(chunk)
                            }
                            totalPlainBytes = nextTotal
                            // Progress is published only for known lengths and only in steps of at
                            // least 0.02 or at completion. Example: for a 10 MB body, updates
                            // arrive roughly every 200 KB.
                            if (contentLength > 0L) {
                                overallProgress = (totalPlainBytes.toFloat() / contentLength.toFloat()).coerceIn(0f, 1f)
                                if (overallProgress - lastReportedProgress >= 0.02f || overallProgress >= 1f) {
                                    lastReportedProgress = overallProgress
                                    _activeDownloads.update { it + (trackId to overallProgress) }
                                }
                            }
                        }
                        // CTR normally emits everything in `update`, but whatever `doFinal`
                        // returns is still appended so no output is lost.
                        val finalChunk = payloadCipher.doFinal()
                        if (finalChunk != null && finalChunk.isNotEmpty()) {
                            raf.write(finalChunk)
                        }
                        // An empty body yields no usable file, so the temporary file is removed
                        // and the outcome is Failed.
                        if (totalPlainBytes <= 0L) {
                            raf.close()
                            tmpFile.delete()
                            return@download DownloadTrackOutcome.Failed("Nenhum dado de áudio recebido.")
                        }
                        // Patches the placeholder with the real length, then syncs so the header
                        // and payload reach storage before the rename publishes the file.
                        raf.seek(lengthFieldOffset.toLong())
                        raf.writeLong(totalPlainBytes)
                        raf.fd.sync()
                    }
                }

                // If the rename fails, for example across filesystems, a copy followed by delete
                // produces the same final file.
                if (finalFile.exists()) finalFile.delete()
                if (!tmpFile.renameTo(finalFile)) {
                    tmpFile.copyTo(finalFile, overwrite = true)
                    tmpFile.delete()
                }

                // The recorded size includes the header, so quota accounting uses on-disk bytes
                // rather than audio bytes.
                val folderSize = finalFile.length()
                val entry = VaultStoredEntry(
                    trackId = trackId,
                    fileName = finalFile.name,
                    plaintextBytes = totalPlainBytes,
                    encryptedFileBytes = folderSize,
                    downloadedAtEpochMs = System.currentTimeMillis()
                )
                // The index is updated only after the final file exists, and the state flows are
                // refreshed right after.
                entries[trackId] = entry
                publishSnapshot()
                DownloadTrackOutcome.Success(entry)
            }
        } catch (e: CancellationException) {
            downloadCall?.cancel()
            // A newer download for the same track reuses this temporary file, so it is left alone.
            if (activeJobs[trackId].let { it == null || it === job }) runCatching { tmpFile.delete() }
            DownloadTrackOutcome.Cancelled
        } catch (e: Exception) {
            runCatching { tmpFile.delete() }
            // Falls back to a generic message when the exception carries none or only whitespace.
            val message = e.message?.takeIf { it.isNotBlank() } ?: "Falha ao baixar música para offline."
            DownloadTrackOutcome.Failed(message)
        } finally {
            if (job != null) activeJobs.remove(trackId, job)
            if (!activeJobs.containsKey(trackId)) _activeDownloads.update { it - trackId }
        }
    }

    /**
     * Both the index entry and a file longer than MIN_VALID_UPV_BYTES are required; the file's
     * contents are not validated.
     */
    fun isDownloaded(trackId: String): Boolean {
        val entry = entries[trackId] ?: return false
        val file = resolveSafeVaultFile(entry.fileName) ?: return false
        return file.exists() && file.length() > MIN_VALID_UPV_BYTES
    }

    fun isDownloading(trackId: String): Boolean = _activeDownloads.value.containsKey(trackId)

    fun currentUsedBytes(): Long = _usedBytes.value

    /**
     * Clamped at zero, because reconciled sizes can push the used total past the cap.
     */
    fun remainingVaultBytes(): Long = (maxVaultBytes - _usedBytes.value).coerceAtLeast(0L)

    /**
     * Removes the progress key at once, without waiting for the cancelled download's finally block
     * to do it.
     */
    fun cancelDownload(trackId: String) {
        activeJobs.remove(trackId)?.cancel()
        _activeDownloads.update { it - trackId }
    }

    /**
     * Rebuilds the index from persisted records and disk. All temporary files are deleted, and
     * each record is kept only if its file exists, is a regular file and is above the minimum
     * size, with its size refreshed from disk. Vault files that no record refers to are deleted.
     * Returns the trackIds whose files were missing so the caller can drop those records.
     */
    fun reconcileStoredEntries(dbEntries: List<VaultStoredEntry>): List<String> {
        ensureVaultInitialized()
        vaultDir.listFiles()?.forEach { file ->
            if (file.name.endsWith(TMP_SUFFIX)) runCatching { file.delete() }
        }
        val valid = ConcurrentHashMap<String, VaultStoredEntry>()
        val orphaned = mutableListOf<String>()
        val knownFiles = mutableSetOf<String>()
        dbEntries.forEach { dbEntry ->
            val file = resolveSafeVaultFile(dbEntry.fileName)
            if (file != null && file.exists() && file.isFile && file.length() > MIN_VALID_UPV_BYTES) {
                valid[dbEntry.trackId] = dbEntry.copy(encryptedFileBytes = file.length())
                knownFiles.add(file.name)
            } else {
                orphaned.add(dbEntry.trackId)
            }
        }
        vaultDir.listFiles()?.forEach { file ->
            if (file.name.endsWith(VAULT_FILE_SUFFIX) && file.name !in knownFiles) {
                runCatching { file.delete() }
            }
        }
        // The index is replaced wholesale, so entries not present in `dbEntries` disappear.
        entries.clear()
        entries.putAll(valid)
        publishSnapshot()
        return orphaned
    }

    /**
     * Cancels every registered download, then deletes all vault and temporary files. The returned
     * total is the sum of file lengths measured just before each delete.
     */
    fun clearAllDownloads(): Long {
        var freed = 0L
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()
        _activeDownloads.value = emptyMap()
        vaultDir.listFiles()?.forEach { file ->
            if (file.name.endsWith(VAULT_FILE_SUFFIX) || file.name.endsWith(TMP_SUFFIX)) {
                freed += file.length()
                runCatching { file.delete() }
            }
        }
        entries.clear()
        publishSnapshot()
        return freed
    }

    /**
     * When no index entry exists, the hashed file name is used so stray files are still removed.
     * The freed size comes from the file on disk, else from the recorded size, else 0.
     */
    fun removeDownloadedTrack(trackId: String): Long {
        cancelDownload(trackId)
        val dbEntry = entries.remove(trackId)
        val fileName = dbEntry?.fileName ?: computeVaultFileName(trackId)
        val file = resolveSafeVaultFile(fileName)
        val bytes = file?.takeIf { it.exists() }?.length() ?: dbEntry?.encryptedFileBytes ?: 0L
        if (file?.exists() == true) runCatching { file.delete() }
        publishSnapshot()
        return bytes
    }

    /**
     * Works without an index entry by computing the file name from the trackId. On success,
     * ownership of the open file passes to the returned session, which the caller must close. On
     * any failure the file is closed, and non-IO errors, such as a failed GCM check on the wrapped
     * key, are rethrown as IOException.
     */
    @Throws(java.io.IOException::class)
    fun openDecryptedSession(trackId: String): VaultDecryptSession {
        val entry = entries[trackId]
        val fileName = entry?.fileName ?: computeVaultFileName(trackId)
        val file = resolveSafeVaultFile(fileName) ?: throw java.io.IOException("Caminho inválido para faixa offline.")
        if (!file.exists() || !file.isFile) throw java.io.IOException("Faixa offline não encontrada no cofre.")
        val raf = RandomAccessFile(file, "r")
        return try {
            val header = readAndUnwrapHeader(raf, masterKeyProvider.getOrCreateMasterKey())
            VaultDecryptSession(
                raf = raf,
                dekSpec = SecretKeySpec(header.dekBytes, "AES"),
                baseCtrIv = header.ctrBaseIv,
                payloadStartOffset = header.payloadStartOffset,
                plaintextLength = header.plaintextLength
            )
        } catch (e: Exception) {
            runCatching { raf.close() }
            if (e is java.io.IOException) throw e
            throw java.io.IOException("Falha ao abrir faixa criptografada: ${e.message}", e)
        }
    }

    /**
     * Recreates the directory and `.nomedia` marker if they were deleted after construction.
     */
    private fun ensureVaultInitialized() {
        if (!vaultDir.exists()) vaultDir.mkdirs()
        val noMedia = File(vaultDir, ".nomedia")
        if (!noMedia.exists()) runCatching { noMedia.createNewFile() }
    }

    /**
     * Both flows are derived solely from `entries`; used bytes are the sum of on-disk encrypted
     * sizes.
     */
    private fun publishSnapshot() {
        _downloadedTrackIds.value = entries.keys.toHashSet()
        _usedBytes.value = entries.values.sumOf { it.encryptedFileBytes }
    }

    /**
     * Returns a file only for a plain name inside the vault. Separators and ".." are rejected
     * outright, and the canonical path must still sit under the vault directory. A blank name, or
     * an exception while resolving the canonical path, yields null.
     */
    private fun resolveSafeVaultFile(fileName: String): File? {
        if (fileName.isBlank()) return null
        if (fileName.contains('/') || fileName.contains('\\') || fileName.contains("..")) return null
        val candidate = File(vaultDir, fileName)
        return runCatching {
            val canonical = candidate.canonicalPath
            if (canonical.startsWith(vaultCanonicalDir + File.separator)) candidate else null
        }.getOrNull()
    }

    /**
     * Produces 64 lowercase hex characters plus the vault suffix. The mapping is deterministic, so
     * the same trackId always maps to the same file.
     */
    private fun computeVaultFileName(trackId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(trackId.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }
        return "$hex$VAULT_FILE_SUFFIX"
    }

    /**
     * Layout: magic, version byte, IV length byte, master IV, two-byte wrapped-key length, wrapped
     * key, 16-byte CTR IV, eight-byte plaintext length. ByteBuffer writes big-endian, matching
     * `RandomAccessFile.writeLong` and the reads in `readAndUnwrapHeader`.
     */
    private fun buildVaultHeader(
        masterIv: ByteArray,
        wrappedDek: ByteArray,
        ctrBaseIv: ByteArray,
        plaintextLength: Long
    ): ByteArray {
        // Example: a 12-byte IV and a 48-byte wrapped key give 4+1+1+12+2+48+16+8 = 92 bytes.
        val size = VAULT_MAGIC.size + 1 + 1 + masterIv.size + 2 + wrappedDek.size + ctrBaseIv.size + 8
        val buffer = ByteBuffer.allocate(size)
        buffer.put(VAULT_MAGIC)
        buffer.put(VAULT_VERSION)
        buffer.put(masterIv.size.toByte())
        buffer.put(masterIv)
        buffer.putShort(wrappedDek.size.toShort())
        buffer.put(wrappedDek)
        buffer.put(ctrBaseIv)
        buffer.putLong(plaintextLength)
        return buffer.array()
    }

    private data class ParsedHeader(
        val dekBytes: ByteArray,
        val ctrBaseIv: ByteArray,
        val payloadStartOffset: Long,
        val plaintextLength: Long
    )

    /**
     * Reads the header fields in the same order `buildVaultHeader` wrote them. The IV and
     * wrapped-key lengths are bounds-checked before anything is allocated, and any header mismatch
     * is reported as IOException.
     */
    @Throws(java.io.IOException::class)
    private fun readAndUnwrapHeader(raf: RandomAccessFile, masterKey: SecretKey): ParsedHeader {
        raf.seek(0L)
        val magic = ByteArray(VAULT_MAGIC.size)
        raf.readFully(magic)
        if (!magic.contentEquals(VAULT_MAGIC)) {
            throw java.io.IOException("Arquivo do cofre inválido.")
        }
        val version = raf.readByte()
        if (version != VAULT_VERSION) {
            throw java.io.IOException("Versão do cofre não suportada: $version")
        }
        val masterIvLen = raf.readUnsignedByte()
        if (masterIvLen !in 12..32) throw java.io.IOException("Tamanho de IV inválido.")
        val masterIv = ByteArray(masterIvLen)
        raf.readFully(masterIv)
        val wrappedLen = raf.readUnsignedShort()
        if (wrappedLen !in 32..128) throw java.io.IOException("Tamanho de chave inválido.")
        val wrappedDek = ByteArray(wrappedLen)
        raf.readFully(wrappedDek)
        val ctrBaseIv = ByteArray(16)
        raf.readFully(ctrBaseIv)
        val storedPlaintextLen = raf.readLong()
        val payloadStart = raf.filePointer
        val fileLen = raf.length()
        val maxPayload = (fileLen - payloadStart).coerceAtLeast(0L)
        /**
         * A stored length of 0, or one longer than the bytes actually present, is replaced by the
         * available payload size. Example: a 1092-byte file with its payload at offset 92 and a
         * stored length of 0 yields 1000.
         */
        val effectivePlaintextLen = when {
            storedPlaintextLen in 1..maxPayload -> storedPlaintextLen
            else -> maxPayload
        }

        /**
         * The 128-bit tag authenticates the wrapped key, so a wrong master key or altered header
         * bytes throw here instead of producing a bad key.
         */
        val masterCipher = Cipher.getInstance(MASTER_GCM_TRANSFORM).apply {
            init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(128, masterIv))
        }
        val dek = masterCipher.doFinal(wrappedDek)

        return ParsedHeader(
            dekBytes = dek,
            ctrBaseIv = ctrBaseIv,
            payloadStartOffset = payloadStart,
            plaintextLength = effectivePlaintextLen
        )
    }

    /**
     * Owns the open file handle. Both `seek` and `read` are synchronized, so the file position and
     * cipher state move together. A `currentOffset` of -1 means the session has not been
     * positioned yet.
     */
    class VaultDecryptSession(
        private val raf: RandomAccessFile,
        private val dekSpec: SecretKeySpec,
        private val baseCtrIv: ByteArray,
        private val payloadStartOffset: Long,
        val plaintextLength: Long
    ) : java.io.Closeable {
        private var currentOffset = -1L
        private var activeCipher: Cipher? = null

        @Synchronized
        @Throws(java.io.IOException::class)
        fun seek(targetPlainOffset: Long) {
            // Example: offset 100 gives block 6 and skip 4. The counter for block 6 is derived,
            // then 4 keystream bytes are discarded by running a scratch array through the cipher,
            // so the next byte decrypts ciphertext byte 100.
            val clamped = targetPlainOffset.coerceIn(0L, plaintextLength)
            // Re-seeking to the current position keeps the existing cipher instead of rebuilding
            // it.
            if (clamped == currentOffset && activeCipher != null) return
            val blockIndex = clamped / AES_BLOCK_SIZE
            val skip = (clamped % AES_BLOCK_SIZE).toInt()
            val blockIv = deriveCtrIvForBlock(baseCtrIv, blockIndex)
            val cipher = Cipher.getInstance(PAYLOAD_CTR_TRANSFORM).apply {
                init(Cipher.DECRYPT_MODE, dekSpec, IvParameterSpec(blockIv))
            }
            if (skip > 0) {
                val scratch = ByteArray(skip)
                cipher.update(scratch)
            }
            raf.seek(payloadStartOffset + clamped)
            activeCipher = cipher
            currentOffset = clamped
        }

        @Synchronized
        @Throws(java.io.IOException::class)
        fun read(destination: ByteArray, destOffset: Int, length: Int): Int {
            // An unpositioned session starts at 0. Reads are limited to the remaining plaintext,
            // and -1 signals the end. The offset advances by the bytes actually read, and the
            // return value is the count `cipher.update` wrote into `destination`.
            if (length <= 0) return 0
            if (currentOffset < 0L) seek(0L)
            val remaining = plaintextLength - currentOffset
            if (remaining <= 0L) return -1
            val bytesToRead = min(length.toLong(), remaining).toInt()
            val ciphertext = ByteArray(bytesToRead)
            val read = raf.read(ciphertext, 0, bytesToRead)
            if (read <= 0) return -1
            val cipher = activeCipher ?: throw java.io.IOException("Cipher não inicializado.")
            val plain = cipher.update(ciphertext, 0, read, destination, destOffset)
            currentOffset += read.toLong()
            return plain
        }

        /**
         * Drops the cipher and closes the file handle; any close error is ignored.
         */
        override fun close() {
            activeCipher = null
            runCatching { raf.close() }
        }
    }

    companion object {
        /**
         * Public so players can recognise vault URIs; see `buildVaultUri`.
         */
        const val VAULT_SCHEME = "upmusic-vault"
        private const val VAULT_DIR_NAME = ".upmusic_offline_vault"
        private const val VAULT_FILE_SUFFIX = ".upv"
        private const val TMP_SUFFIX = ".tmp"
        private val VAULT_MAGIC = byteArrayOf(0x55, 0x50, 0x4D, 0x56)
        private const val VAULT_VERSION: Byte = 1
        private const val MASTER_GCM_TRANSFORM = "AES/GCM/NoPadding"
        private const val PAYLOAD_CTR_TRANSFORM = "AES/CTR/NoPadding"
        /**
         * Kotlin's DEFAULT_BUFFER_SIZE is 8 KiB, so each network read fills up to 16 KiB.
         */
        private const val IO_BUFFER_SIZE = DEFAULT_BUFFER_SIZE * 2
        private const val AES_BLOCK_SIZE = 16L
        /**
         * 1 GiB.
         */
        const val DEFAULT_MAX_VAULT_BYTES: Long = 1024L * 1024L * 1024L
        /**
         * Files at or below this size are treated as invalid by `isDownloaded` and
         * `reconcileStoredEntries`.
         */
        private const val MIN_VALID_UPV_BYTES = 70L
        /**
         * Added to size estimates in the quota checks made before writing begins.
         */
        private const val HEADER_OVERHEAD_ESTIMATE = 128L
        /**
         * Required free space when no size hint is given.
         */
        private const val MIN_DEVICE_FREE_BYTES = 32L * 1024L * 1024L
        /**
         * Extra free space required beyond a known download size.
         */
        private const val DEVICE_HEADROOM_BYTES = 16L * 1024L * 1024L

        /**
         * Builds a URI with the vault scheme, authority "track" and the trackId in the `id` query
         * parameter, which `Uri.Builder` encodes. `extractTrackIdFromUri` reverses it.
         */
        fun buildVaultUri(trackId: String): Uri =
            Uri.Builder()
                .scheme(VAULT_SCHEME)
                .authority("track")
                .appendQueryParameter("id", trackId)
                .build()

        /**
         * Returns null for a null URI, another scheme, or a missing or blank id. The authority is
         * not checked.
         */
        fun extractTrackIdFromUri(uri: Uri?): String? {
            if (uri == null || uri.scheme != VAULT_SCHEME) return null
            return uri.getQueryParameter("id")?.takeIf { it.isNotBlank() }
        }

        // Adds blockIndex to the base IV as a big-endian counter.
        internal fun deriveCtrIvForBlock(baseIv: ByteArray, blockIndex: Long): ByteArray {
            // Works on a copy so the session's base IV stays unchanged. Example: a base ending in
            // 0x00 0xFF with block index 2 gives 0xFF + 2 = 0x101, so the last byte becomes 0x01
            // and carries 1; the next byte becomes 0x01, and the result ends in 0x01 0x01.
            val out = baseIv.copyOf()
            var carry = blockIndex
            var idx = out.lastIndex
            while (idx >= 0 && carry != 0L) {
                val sum = (out[idx].toLong() and 0xFFL) + (carry and 0xFFL)
                out[idx] = (sum and 0xFFL).toByte()
                carry = (carry ushr 8) + (sum ushr 8)
                idx--
            }
            return out
        }
    }
}
