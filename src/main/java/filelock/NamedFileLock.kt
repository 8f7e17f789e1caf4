package filelock

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.HashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * A lock identified by name that serializes threads of this process and can
 * additionally hold an OS-level lock on a file in the given directory.
 */
class NamedFileLock(name: String, lockDirectory: File?, private val exclusive: Boolean) {
    /**
     * All instances with the same name share one in-process lock, so they exclude each other even
     * though each has its own channel.
     */
    private val lock: Lock = lockForName(name)
    private var channel: FileChannel? = null
    /**
     * Null when no directory is given; an exclusive acquire then keeps only the in-process lock.
     */
    private val lockFile = lockDirectory?.let { File(lockDirectory, "$name.lck") }

    /**
     * Acquire the lock, optionally also locking the lock file.
     *
     * @param exclusive Whether to also lock the lock file.
     */
    fun acquire(exclusive: Boolean = this.exclusive) {
        // The thread lock is taken first, so only one thread per name at a time tries to lock the
        // file.
        lock.lock() // Ensure mutual exclusion among threads.
        if (exclusive) {
            try {
                // Caught below, so a missing directory does not fail the acquire.
                val file = lockFile ?: throw IOException("No lock directory was provided.")
                // Ensure that the directory with the lock exists.
                file.parentFile?.mkdirs()
                // Lock the file exclusively (OS level).
                val newChannel = FileOutputStream(file).channel
                try {
                    newChannel.lock()
                } catch (e: IOException) {
                    newChannel.close()
                    throw e
                }
                channel = newChannel
            } catch (e: IOException) {
                // If there is a problem acquiring a file-lock,
                // all we can do is proceed (i.e. nothing).
                channel = null
            }
        }
    }

    /**
     * Release the lock.
     */
    fun release() {
        try {
            // Closing the channel drops the OS lock before other threads are let in.
            channel?.close()
        } catch (e: IOException) {
            // It seems that releasing the file lock has failed.
            // There is nothing we can do, we just have to continue.
        }
        lock.unlock()
    }

    companion object {
        /**
         * HashMap is not thread-safe, so it is only touched under synchronized. Entries stay for
         * the life of the process, one per distinct name.
         */
        private val lockMap: MutableMap<String, Lock> = HashMap()

        /**
         * Retrieve or create a lock for the given name.
         */
        private fun lockForName(name: String): Lock = synchronized(lockMap) {
            lockMap.getOrPut(name) { ReentrantLock() }
        }
    }
}
