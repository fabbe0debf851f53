// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): the TLS it serves with. At the
// first start in a state folder it makes a self-signed certificate for 127.0.0.1 and localhost with
// the JDK's keytool, and writes a trust store (the JDK's own roots plus that certificate) that the
// program is started with (-Djavax.net.ssl.trustStore=...). Later starts in the same folder reuse
// both, so a trust store handed to the program stays valid.
package com.dordatro.stubs.controlplane

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

internal class StandInTls(private val directory: Path) {
    val keyStore: Path = directory.resolve("stand-in-server.p12")
    val trustStore: Path = directory.resolve("stand-in-truststore.p12")
    val certificatePem: Path = directory.resolve("stand-in-certificate.pem")

    init {
        Files.createDirectories(directory)
        if (!Files.exists(keyStore)) makeKeyStore()
        if (!Files.exists(trustStore)) makeTrustStore()
    }

    /** The server side: the stand-in's key and certificate. */
    fun serverContext(): SSLContext {
        val store = KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray())
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** A client side that trusts the trust store written here. */
    fun clientContext(): SSLContext {
        val store = KeyStore.getInstance(trustStore.toFile(), PASSWORD.toCharArray())
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(store)
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }

    private fun makeKeyStore() {
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        keytool(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
            "-sigalg", "SHA256withECDSA", "-dname", "CN=Dordatro control-plane stand-in",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "365",
            "-keystore", keyStore.toString(), "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        )
        keytool(
            keytool, "-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keyStore.toString(),
            "-storepass", PASSWORD, "-file", certificatePem.toString(),
        )
    }

    private fun makeTrustStore() {
        val certificate = KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray()).getCertificate(ALIAS) as X509Certificate
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        // The JDK's roots stay trusted too, so a JVM started with this trust store (Maven itself,
        // under MAVEN_OPTS) still reaches the hosts it reached before.
        runCatching {
            val roots = KeyStore.getInstance(
                Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile(),
                "changeit".toCharArray(),
            )
            roots.aliases().toList().forEach { alias ->
                roots.getCertificate(alias)?.let { trust.setCertificateEntry(alias, it) }
            }
        }
        trust.setCertificateEntry(ALIAS, certificate)
        Files.newOutputStream(trustStore).use { trust.store(it, PASSWORD.toCharArray()) }
    }

    private fun keytool(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "keytool failed: $output" }
    }

    companion object {
        const val PASSWORD = "stand-in"
        private const val ALIAS = "dordatro-stand-in"
    }
}
