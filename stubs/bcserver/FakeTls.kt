// Test-time stand-in: the TLS side of the replacement server for the app's HTTPS hosts (see README.md).
package bcserver

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okhttp3.tls.decodeCertificatePem
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit

/** The app's fixed hosts, answered by [BcServer]. */
val BC_HOSTS = listOf("delivery.maps.gov.bc.ca", "maps.gov.bc.ca", "openmaps.gov.bc.ca", "archive.example")

/**
 * One test CA + server certificate per JVM, and the JVM's default trust store (the JDK's CAs plus
 * this CA) named by javax.net.ssl.trustStore, so the app's unchanged OkHttpClient trusts the
 * server: OkHttp's platform (Conscrypt under Robolectric) reads that property for each client it
 * builds. A client built before [install] keeps the old trust, so [FakeTlsListener] installs it at
 * JVM start. Robolectric gives every sandbox its own copy of this object, so the material is kept
 * JVM-wide, as PEM text in a System property.
 */
object FakeTls {
    private const val PEM = "bcserver.tls.pem"
    private val PASSWORD = "changeit".toCharArray()

    val serverCertificates: HandshakeCertificates by lazy {
        val pem = synchronized(System.getProperties()) { System.getProperty(PEM) ?: create().also { System.setProperty(PEM, it) } }
        val (rootPem, serverPem) = pem.split("\n#\n")
        HandshakeCertificates.Builder()
            .heldCertificate(HeldCertificate.decode(serverPem), rootPem.decodeCertificatePem())
            .build()
    }

    private fun create(): String {
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("bcserver test CA")
            .duration(3650, TimeUnit.DAYS).build()
        val server = HeldCertificate.Builder().signedBy(root).commonName(BC_HOSTS[0])
            .apply { (BC_HOSTS + "localhost").forEach { addSubjectAlternativeName(it) } }
            .duration(3650, TimeUnit.DAYS).build()
        val jdkCas = File(System.getProperty("java.home"), "lib/security/cacerts")
        val trust = if (jdkCas.isFile) KeyStore.getInstance(jdkCas, PASSWORD)
                    else KeyStore.getInstance("PKCS12").apply { load(null, null) }
        trust.setCertificateEntry("bcserver-ca", root.certificate)
        val file = File.createTempFile("bcserver-truststore", ".p12").apply { deleteOnExit() }
        val p12 = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        for (alias in trust.aliases()) trust.getCertificate(alias)?.let { p12.setCertificateEntry(alias, it) }
        file.outputStream().use { p12.store(it, PASSWORD) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        return root.certificatePem() + "\n#\n" + server.certificatePem() + server.privateKeyPkcs8Pem()
    }

    /** Must run before the code under test builds its OkHttpClient. */
    fun install() { serverCertificates }
}

/** Surefire listener (pom.xml): installs [FakeTls] at JVM start, before any sandbox or app code runs. */
class FakeTlsListener : RunListener() {
    override fun testRunStarted(description: Description?) = FakeTls.install()
}
