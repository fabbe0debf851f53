package com.dordatro.desktop.core.platform

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * App-wide single-instance guard: only one running copy of the app may hold the lock.
 *
 * Implemented with an OS-exclusive advisory lock ([FileLock]) on a reserved file, chosen because it is
 * self-healing: the OS drops the lock the instant the owning process exits — including `kill -9` and crashes — so
 * a stale lock can never wedge the next launch.
 */
class SingleInstanceLock private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
) {
    /** Releases the lock promptly; the OS would also release it on process exit. */
    fun release() {
        // Each step is wrapped separately so a failed release still closes the channel, and
        // calling release twice never throws.
        runCatching { lock.release() }
        runCatching { channel.close() }
    }

    /**
     * Callers can tell "another copy is running" apart from "couldn't check at all".
     */
    sealed interface Outcome {
        /** This launch is now the sole running instance. */
        data class Acquired(val lock: SingleInstanceLock) : Outcome

        /** Another instance already holds the lock. */
        data object HeldByAnotherCopy : Outcome

        /** The lock couldn't even be attempted (unwritable directory or I/O error). */
        data object Unavailable : Outcome
    }

    companion object {
        /**
         * Every launch must resolve this same name in the same directory, or two copies could each
         * take a lock.
         */
        const val FILE_NAME = "instance.lock"

        /**
         * Tries to become the single running instance against the lock file in [directory], creating the file if
         * absent. The channel is closed on every failure path and ownership transferred on success.
         */
        fun tryAcquire(directory: Path): Outcome {
            val channel = try {
                // WRITE is required because tryLock takes an exclusive lock; CREATE without
                // TRUNCATE leaves any existing file untouched, since only the lock matters.
                FileChannel.open(
                    directory.resolve(FILE_NAME),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                )
            } catch (error: IOException) {
                return Outcome.Unavailable
            }
            val lock = try {
                channel.tryLock()
            } catch (error: OverlappingFileLockException) {
                // Another thread of this JVM already holds a lock on the region — treat as held.
                null
            } catch (error: IOException) {
                // Close before returning, or the open channel is left with no owner.
                channel.close()
                return Outcome.Unavailable
            }
            if (lock == null) {
                channel.close()
                return Outcome.HeldByAnotherCopy
            }
            // The channel now belongs to the returned lock; from here only release() closes it.
            return Outcome.Acquired(SingleInstanceLock(channel, lock))
        }
    }
}
