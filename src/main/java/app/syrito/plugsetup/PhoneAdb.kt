/*
 * Gives this app an ADB client identity on the device and runs commands through it. One shared
 * instance comes from get; its constructor loads the RSA key and certificate from app storage, or
 * creates and saves them, and the base class reads them through the overrides. shell and install
 * pass shellNow or installNow to bounded, which runs each call on its own worker thread. Both open
 * a service stream with openStream, read replies until end of stream or a read error, close the
 * stream and return trimmed UTF-8 text.
 */
package app.syrito.plugsetup

import android.content.Context
import android.os.Build
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateExtensions
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.KeyIdentifier
import android.sun.security.x509.PrivateKeyUsageExtension
import android.sun.security.x509.SubjectKeyIdentifierExtension
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo

import io.github.muntashirakon.adb.AbsAdbConnectionManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * On-device ADB client built on [AbsAdbConnectionManager]: generates (and persists)
 * its own RSA keypair + self-signed cert, and exposes [shell] and [install].
 */
class PhoneAdb private constructor(ctx: Context) : AbsAdbConnectionManager() {

    /**
     * Assigned exactly once in init by either branch; cert must belong to this key, so both come
     * from the same run.
     */
    private val key: PrivateKey
    private val cert: Certificate

    init {
        setApi(Build.VERSION.SDK_INT)
        setTimeout(15, TimeUnit.SECONDS)

        val keyFile = File(ctx.filesDir, "adb.key")
        val certFile = File(ctx.filesDir, "adb.crt")
        // Both files must exist; if either is missing a new pair is made and both files are
        // overwritten, so a key is never paired with a certificate from another run.
        if (keyFile.exists() && certFile.exists()) {
            // The file holds the PKCS#8 bytes that key.encoded wrote below.
            key = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            cert = FileInputStream(certFile).use {
                CertificateFactory.getInstance("X.509").generateCertificate(it)
            }
        } else {
            val kpg = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, SecureRandom()) }
            val kp = kpg.generateKeyPair()
            key = kp.private
            cert = selfSigned(kp.public, kp.private)
            // The files are written only after the certificate is built; if any step throws, the
            // constructor fails and get leaves instance null.
            keyFile.writeBytes(key.encoded)
            certFile.writeBytes(cert.encoded)
        }
    }

    override fun getPrivateKey(): PrivateKey = key
    override fun getCertificate(): Certificate = cert
    override fun getDeviceName(): String = "Pobo Plug Setup"

    // ----- bounded execution --------------------------------------------------
    // Runs the work on a throwaway thread; past the deadline the connection is
    // dropped, the task cancelled and the call fails with an IOException.
    private fun <T> bounded(ms: Long, work: () -> T): T {
        val ex = Executors.newSingleThreadExecutor()
        try {
            // Exceptions thrown by work come back from get wrapped in ExecutionException.
            val f = ex.submit(Callable { work() })
            try {
                return f.get(ms, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                runCatching { disconnect() } // close the stuck socket so the thread dies
                f.cancel(true)
                throw IOException("timed out after ${ms}ms")
            } catch (e: ExecutionException) {
                // Hands callers the original exception; a cause that is not an Exception, such as
                // an Error, rethrows the wrapper itself.
                throw (e.cause as? Exception) ?: e
            }
        } finally {
            // Interrupts the worker if it is still running, so no executor outlives the call.
            ex.shutdownNow()
        }
    }

    // ----- high-level ops -----------------------------------------------------

    /** Run a shell command and return its trimmed output (bounded to 20 s). */
    fun shell(cmd: String): String = bounded(20_000) { shellNow(cmd) }

    /**
     * Install an APK by streaming it to `cmd package install -r -S <size>` and
     * return the trimmed output (bounded to 5 min).
     */
    fun install(apk: File): String = bounded(300_000) { installNow(apk) }

    private fun shellNow(cmd: String): String {
        val s = openStream("shell:$cmd")
        val out = ByteArrayOutputStream()
        s.openInputStream().use { ins ->
            val buf = ByteArray(8192)
            while (true) {
                // A failed read counts as end of stream, so output read so far is returned instead
                // of an exception.
                val n = try { ins.read(buf) } catch (_: Exception) { -1 }
                if (n < 0) break
                out.write(buf, 0, n)
            }
        }
        runCatching { s.close() }
        // For example, output "Success\n" returns "Success".
        return out.toString(Charsets.UTF_8.name()).trim()
    }

    private fun installNow(apk: File): String {
        // -S gives the APK size in bytes, for example -S 10485760 for a 10 MiB file, telling the
        // installer how many bytes to read from stdin; -r replaces an installed app.
        val s = openStream("exec:cmd package install -r -S ${apk.length()}")
        // The whole APK is written and the output side closed before the reply is read.
        s.openOutputStream().use { os ->
            apk.inputStream().use { ins ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf); if (n < 0) break
                    os.write(buf, 0, n)
                }
                os.flush()
            }
        }
        val out = ByteArrayOutputStream()
        s.openInputStream().use { ins ->
            val buf = ByteArray(1024)
            while (true) {
                val n = try { ins.read(buf) } catch (_: Exception) { -1 }
                if (n < 0) break
                out.write(buf, 0, n)
            }
        }
        runCatching { s.close() }
        return out.toString(Charsets.UTF_8.name()).trim()
    }

    companion object {
        /**
         * Volatile so that the unlocked first check sees only a fully built instance.
         */
        @Volatile private var instance: PhoneAdb? = null

        fun get(ctx: Context): PhoneAdb =
            instance ?: synchronized(this) {
                // Only filesDir is read from the context, and the application context is what the
                // singleton keeps.
                instance ?: PhoneAdb(ctx.applicationContext).also { instance = it }
            }

        private fun selfSigned(pub: PublicKey, priv: PrivateKey): Certificate {
            val now = Date()
            // 86,400,000 ms is one day, so this is 3,650 days, about ten years, with leap days
            // ignored.
            val exp = Date(now.time + 86_400_000L * 365 * 10)
            val exts = CertificateExtensions()
            exts["SubjectKeyIdentifier"] =
                SubjectKeyIdentifierExtension(KeyIdentifier(pub).identifier)
            exts["PrivateKeyUsage"] = PrivateKeyUsageExtension(now, exp)
            val owner = X500Name("CN=Pobo Plug Setup")
            val info = X509CertInfo().apply {
                set(X509CertInfo.VERSION, CertificateVersion(2))
                set(X509CertInfo.SERIAL_NUMBER, CertificateSerialNumber(Random().nextInt() and 0x7fffffff))
                set(X509CertInfo.ALGORITHM_ID, CertificateAlgorithmId(AlgorithmId.get("SHA512withRSA")))
                set(X509CertInfo.SUBJECT, CertificateSubjectName(owner))
                set(X509CertInfo.KEY, CertificateX509Key(pub))
                set(X509CertInfo.VALIDITY, CertificateValidity(now, exp))
                set(X509CertInfo.ISSUER, CertificateIssuerName(owner))
                set(X509CertInfo.EXTENSIONS, exts)
            }
            return X509CertImpl(info).apply { sign(priv, "SHA512withRSA") }
        }
    }
}
