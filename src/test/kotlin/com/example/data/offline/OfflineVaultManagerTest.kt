/*
 * Exercises OfflineVaultManager end to end against an HTTPS server on the loopback address. Tracks
 * are fetched through that server's OkHttp client, written encrypted into the vault directory and
 * read back through a decrypting session. Each test builds a vault with its own byte quota and a
 * fixed AES key, then downloads through the download helper. It then checks the returned outcome,
 * the files left on disk, the vault's usedBytes and downloadedTrackIds flows, and how many
 * requests reached the server. JUnit makes a fresh instance, and so a fresh server, for each test,
 * and stop shuts that server down after each one.
 */
package com.example.data.offline

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineVaultManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests inspect files here directly, so this path has to match where the vault writes
     * them; every stored track ends in .upv.
     */
    private val vaultDir = File(app.noBackupFilesDir, ".upmusic_offline_vault")
    /**
     * Fixed seeds keep the bodies identical across runs; 5_000 bytes fits the small quotas below,
     * while 70_000 exceeds them.
     */
    private val small = Random(1).nextBytes(5_000)
    private val large = Random(2).nextBytes(70_000)
    /**
     * "stream" serves the same 70_000 bytes as "large" but with no Content-Length, so the vault
     * can only learn the size by counting while it reads.
     */
    private val server = LocalHttpsServer(mapOf("small" to small, "large" to large, "stream" to large), chunked = setOf("stream"))

    // Robolectric has no "AndroidKeyStore" provider, so the tests hand the vault a plain AES key.
    private val testKeys = object : VaultMasterKeyProvider {
        val key: SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        override fun getOrCreateMasterKey() = key
    }

    /**
     * The vault fetches through the server's client, the one client that trusts the server's
     * self-signed certificate.
     */
    private fun vault(maxBytes: Long) = OfflineVaultManager(app, okHttpProvider = { server.client }, masterKeyProvider = testKeys, maxVaultBytes = maxBytes)

    /**
     * An expected size of 0 means none was announced, so the vault has to fall back on the
     * response length or on counting the bytes.
     */
    private fun download(vault: OfflineVaultManager, id: String, name: String, expected: Long = 0L) =
        runBlocking { vault.downloadAndEncryptTrack(id, server.url(name), expected) }

    /**
     * Reads until count bytes are gathered or read signals end of stream with a negative value,
     * because one read may return fewer bytes than asked. The result is cut to what was actually
     * read, so a read past the end comes back empty.
     */
    private fun OfflineVaultManager.VaultDecryptSession.readFrom(offset: Long, count: Int): ByteArray {
        seek(offset)
        val out = ByteArray(count)
        var filled = 0
        while (filled < count) {
            val n = read(out, filled, count - filled)
            if (n < 0) break
            filled += n
        }
        return out.copyOf(filled)
    }

    @After
    fun stop() = server.close()

    @Test
    fun downloadsEncryptsRemovesAndClears() {
        val vault = vault(maxBytes = 16_000)
        // The cast fails the test unless the outcome is Success.
        val entry = (download(vault, "panel:1", "small", 5_000) as DownloadTrackOutcome.Success).entry
        val file = File(vaultDir, entry.fileName)
        assertEquals(listOf(5_000L, file.length()), listOf(entry.plaintextBytes, entry.encryptedFileBytes))
        // The last 5_000 bytes of the file must differ from the plaintext, which shows the content
        // is not stored in the clear.
        assertFalse(file.readBytes().takeLast(5_000).toByteArray().contentEquals(small))
        assertEquals(file.length(), vault.usedBytes.value)
        assertEquals(setOf("panel:1"), vault.downloadedTrackIds.value)

        // Removal returns the bytes it freed, which is the whole encrypted file.
        assertEquals(file.length(), vault.removeDownloadedTrack("panel:1"))
        assertEquals(listOf(false, 0L), listOf(file.exists(), vault.usedBytes.value))

        // A 16_000 byte quota has room for two small encrypted files, so both of these downloads
        // are kept.
        download(vault, "panel:1", "small")
        download(vault, "panel:3", "small")
        assertEquals(2, vault.downloadedTrackIds.value.size)
        vault.clearAllDownloads()
        assertEquals(0L, vault.usedBytes.value)
        assertTrue(vaultDir.list()!!.none { it.endsWith(".upv") })
    }

    @Test
    fun downloadsAreRefusedPastTheQuotaAndOffHttps() {
        val vault = vault(maxBytes = 20_000)
        assertTrue(download(vault, "panel:0", "small") is DownloadTrackOutcome.Success)
        val used = vault.usedBytes.value
        val hits = server.hits.get()
        // With 70_000 bytes expected against a 20_000 byte quota, the vault refuses before sending
        // any request. The outcome reports the bytes already used and the limit.
        assertEquals(DownloadTrackOutcome.QuotaExceeded(used, 20_000), download(vault, "panel:1", "large", 70_000))
        // A plain http URL also fails without a request; the hit count compared next proves that
        // neither call reached the server.
        assertTrue(runBlocking { vault.downloadAndEncryptTrack("panel:1", "http://media.test/a.mp3") } is DownloadTrackOutcome.Failed)
        assertEquals(hits, server.hits.get())

        // The server's length, then the bytes counted while streaming, when no size was expected.
        assertEquals(DownloadTrackOutcome.QuotaExceeded(used, 20_000), download(vault, "panel:1", "large"))
        // Each of these two refusals costs one request. The first is decided from the response's
        // declared length, the second once enough streamed bytes pass the limit.
        assertEquals(DownloadTrackOutcome.QuotaExceeded(used, 20_000), download(vault, "panel:1", "stream"))
        // Refused downloads leave usage untouched. The directory keeps only the .nomedia marker
        // and the one stored track, so no partial file survives a refusal.
        assertEquals(used, vault.usedBytes.value)
        assertEquals(listOf(".nomedia", "upv"), vaultDir.list()!!.map { if (it.endsWith(".upv")) "upv" else it }.sorted())

        // This second vault has a quota equal to the bytes already used. reconcileStoredEntries
        // adopts the existing file, so its usage starts at the limit.
        val full = OfflineVaultManager(app, okHttpProvider = { server.client }, masterKeyProvider = testKeys, maxVaultBytes = used)
        full.reconcileStoredEntries(listOf(VaultStoredEntry("panel:0", vaultDir.list()!!.first { it.endsWith(".upv") }, 5_000L, 0L, 0L)))
        // Even a 5_000 byte track is refused up front. The two extra hits are the two refused
        // downloads above; this call adds none.
        assertEquals(DownloadTrackOutcome.QuotaExceeded(used, used), download(full, "panel:1", "small"))
        assertEquals(hits + 2, server.hits.get())
    }

    @Test
    fun seekLandsOnAnyPlaintextOffset() {
        // deriveCtrIvForBlock adds the block index to the 16-byte IV as one big-endian number.
        // 0x00FF plus 2 carries into byte 14, giving 0x0101. 0x10203 fills bytes 13 to 15. All
        // 0xFF plus 1 wraps round to zero.
        val base = ByteArray(16).also { it[14] = 0x00; it[15] = 0xFF.toByte() }
        assertArrayEquals(ByteArray(16).also { it[14] = 1; it[15] = 1 }, OfflineVaultManager.deriveCtrIvForBlock(base, 2))
        assertArrayEquals(ByteArray(16).also { it[13] = 1; it[14] = 2; it[15] = 3 }, OfflineVaultManager.deriveCtrIvForBlock(ByteArray(16), 0x10203))
        assertArrayEquals(ByteArray(16), OfflineVaultManager.deriveCtrIvForBlock(ByteArray(16) { 0xFF.toByte() }, 1))

        val vault = vault(maxBytes = 1_000_000)
        // This track is downloaded without a declared length, yet the session must still report
        // all 70_000 plaintext bytes.
        assertTrue(download(vault, "panel:9", "stream") is DownloadTrackOutcome.Success)
        vault.openDecryptedSession("panel:9").use { session ->
            assertEquals(70_000L, session.plaintextLength)
            // Offsets 15, 16 and 17 straddle the first 16-byte block boundary, and 69_990 reads
            // only the last 10 bytes. Every read must match the plaintext at that offset.
            for (offset in listOf(0, 15, 16, 17, 100, 40_000, 69_990)) {
                val count = minOf(20_000, 70_000 - offset)
                assertArrayEquals("offset $offset", large.copyOfRange(offset, offset + count), session.readFrom(offset.toLong(), count))
            }
            // A negative offset reads from the start, and an offset past the end yields no bytes.
            assertArrayEquals(large.copyOfRange(0, 10), session.readFrom(-5, 10))
            assertEquals(0, session.readFrom(1_000_000, 10).size)
        }
    }
}

/** An HTTPS server on the loopback address with a throwaway self-signed certificate only [client] trusts. */
private class LocalHttpsServer(bodies: Map<String, ByteArray>, chunked: Set<String>) : AutoCloseable {
    /**
     * Counts every request that reaches the handler; the tests compare it to prove a download was
     * refused before any network call.
     */
    val hits = AtomicInteger()
    private val host = InetAddress.getLoopbackAddress()
    private val server: HttpsServer
    val client: OkHttpClient

    init {
        val password = "vault-test".toCharArray()
        val storeFile = File(Files.createTempDirectory("vault-tls").toFile(), "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // keytool from the running JDK writes an EC key pair and a self-signed certificate whose
        // subject alternative name is the loopback IP, so hostname checks on the IP-based URL
        // pass. waitFor blocks until the store file is written.
        ProcessBuilder(
            keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=localhost", "-ext", "SAN=ip:${host.hostAddress}", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", storeFile.path, "-storepass", String(password), "-keypass", String(password)
        ).redirectErrorStream(true).start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { storeFile.inputStream().use { load(it, password) } }
        // This trust store holds only the one certificate, so the client built below accepts no
        // other server.
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("server", keys.getCertificate("server") as X509Certificate)
        }
        val serverContext = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trusted) }.trustManagers.single() as X509TrustManager
        val clientContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        client = OkHttpClient.Builder().sslSocketFactory(clientContext.socketFactory, trustManager).build()

        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpsServer.create(InetSocketAddress(host, 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverContext)
            createContext("/") { exchange ->
                hits.incrementAndGet()
                val name = exchange.requestURI.path.removePrefix("/")
                // An unknown path throws from getValue, which fails only that request.
                val body = bodies.getValue(name)
                // A length of 0 makes the server send a chunked body with no Content-Length; any
                // other path declares its exact size.
                exchange.sendResponseHeaders(200, if (name in chunked) 0L else body.size.toLong())
                // Writing can fail when the vault hangs up after refusing mid-stream, so errors
                // are swallowed before the exchange is closed.
                runCatching { exchange.responseBody.use { it.write(body) } }
                exchange.close()
            }
            start()
        }
    }

    fun url(name: String) = "https://${host.hostAddress}:${server.address.port}/$name"

    override fun close() = server.stop(0)
}
