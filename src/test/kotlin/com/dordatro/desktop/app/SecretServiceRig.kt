/*
 * Starts two child processes for one test: a dbus-daemon on a socket under home, and a
 * gnome-keyring-daemon attached to that bus. Both processes and the bus property are created in
 * field order, and then init blocks until the keyring owns the Secret Service name. close restores
 * the property and stops both processes.
 */
package com.dordatro.desktop.app

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * The host the README runs the program on, started for one test: a private D-Bus session bus and an
 * unlocked gnome-keyring serving the Secret Service on it (Debian's `dbus` and `gnome-keyring`).
 * The keyring the program opens (java-keyring over dbus-java) finds the bus through the
 * `DBUS_SESSION_BUS_ADDRESS` system property, which dbus-java reads before the environment.
 */
internal class SecretServiceRig(private val home: Path) : AutoCloseable {
    /**
     * --nofork keeps the daemon as this child process so destroy stops it, and --print-address=1
     * writes the bus address to standard output.
     */
    private val bus: Process = ProcessBuilder(
        "dbus-daemon", "--session", "--nofork", "--print-address=1",
        "--address=unix:path=${Files.createDirectories(home.resolve("run")).resolve("bus")}",
    ).start()
    /**
     * Blocks until the daemon prints its address. A null means its output closed with no address,
     * and then the daemon's errors go into the message.
     */
    private val address: String = bus.inputStream.bufferedReader().readLine()
        ?: error("dbus-daemon gave no address: ${bus.errorStream.readBytes().decodeToString()}")
    /**
     * --unlock makes the daemon read an unlock password from standard input. Its combined output
     * goes to a log that init reports if startup fails.
     */
    private val keyring: Process = ProcessBuilder("gnome-keyring-daemon", "--foreground", "--unlock", "--components=secrets")
        .redirectErrorStream(true)
        .redirectOutput(home.resolve("gnome-keyring.log").toFile())
        .apply {
            // The private bus address, plus HOME and the XDG folders under home, keep the
            // keyring's files and sockets inside the test folder.
            environment()["DBUS_SESSION_BUS_ADDRESS"] = address
            environment()["HOME"] = home.toString()
            environment()["XDG_DATA_HOME"] = home.resolve("share").toString()
            environment()["XDG_RUNTIME_DIR"] = home.resolve("run").toString()
        }
        .start()
    /**
     * Set only after both processes have started; the previous value is kept for close.
     */
    private val previousAddress: String? = System.setProperty(BUS_PROPERTY, address)

    init {
        // Closing standard input after the password ends the input the daemon reads.
        keyring.outputStream.use { it.write("pw".toByteArray()) }
        // The keyring serves once it owns the Secret Service name on the bus.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!ownsSecretService()) {
            check(keyring.isAlive && System.nanoTime() < deadline) { "gnome-keyring did not start: " + Files.readString(home.resolve("gnome-keyring.log")) }
            Thread.sleep(50)
        }
    }

    private fun ownsSecretService(): Boolean {
        // Asks the bus daemon through dbus-send whether org.freedesktop.secrets has an owner; the
        // printed reply contains "boolean true" when it does.
        val query = ProcessBuilder(
            "dbus-send", "--bus=$address", "--print-reply", "--dest=org.freedesktop.DBus", "/org/freedesktop/DBus",
            "org.freedesktop.DBus.NameHasOwner", "string:org.freedesktop.secrets",
        ).redirectErrorStream(true).start()
        val reply = query.inputStream.readBytes().decodeToString()
        // Output is read to its end before waiting, so a full pipe cannot stall the child.
        query.waitFor()
        return reply.contains("boolean true")
    }

    override fun close() {
        // The property is restored first. Both processes are then sent destroy before each is
        // given up to 5 seconds to exit.
        if (previousAddress == null) System.clearProperty(BUS_PROPERTY) else System.setProperty(BUS_PROPERTY, previousAddress)
        keyring.destroy()
        bus.destroy()
        keyring.waitFor(5, TimeUnit.SECONDS)
        bus.waitFor(5, TimeUnit.SECONDS)
    }

    private companion object {
        const val BUS_PROPERTY = "DBUS_SESSION_BUS_ADDRESS"
    }
}
