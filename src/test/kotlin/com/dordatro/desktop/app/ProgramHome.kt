/*
 * Gives one test a fresh temporary home and points the JVM at a ControlPlaneStandIn. Fields run in
 * order and each replaces one global: user.home, then the server URL property, then the default
 * SSLContext, saving the old value each time. close undoes them in reverse order and deletes the
 * home last, because the ControlPlaneStandIn keeps its state inside it.
 */
package com.dordatro.desktop.app

import com.dordatro.stubs.controlplane.ControlPlaneStandIn
import java.nio.file.Files
import java.nio.file.Path
import javax.net.ssl.SSLContext

/**
 * A fresh user home for one test, with the program pointed at a control-plane stand-in the way the
 * README's run command points it: `user.home`, the server URL setting and the stand-in's trust.
 */
internal class ProgramHome(prefix: String) : AutoCloseable {
    val home: Path = Files.createTempDirectory(prefix)
    /**
     * user.home is always defined on a JVM, so the returned previous value is kept as a non-null
     * String.
     */
    private val previousHome: String = System.setProperty("user.home", home.toString())
    private val standIn = ControlPlaneStandIn(stateDirectory = home.resolve("stand-in"))
    private val previousServer: String? = System.setProperty(DordatroEndpoints.SERVER_URL_PROPERTY, standIn.url)
    /**
     * The current default is captured before also swaps in the ControlPlaneStandIn's client
     * context.
     */
    private val previousTrust: SSLContext = SSLContext.getDefault().also { SSLContext.setDefault(standIn.clientSslContext()) }

    override fun close() {
        SSLContext.setDefault(previousTrust)
        if (previousServer == null) System.clearProperty(DordatroEndpoints.SERVER_URL_PROPERTY)
        else System.setProperty(DordatroEndpoints.SERVER_URL_PROPERTY, previousServer)
        standIn.close()
        System.setProperty("user.home", previousHome)
        home.toFile().deleteRecursively()
    }
}
