/*
 * Builds a Thread that runs block, applies only the options that are given, and starts it unless
 * start is false.
 */
package thread

fun startThread(start: Boolean = true, daemon: Boolean = false, loader: ClassLoader? = null, name: String? = null, priority: Int = -1, block: () -> Unit): Thread {
    return object : Thread() { override fun run() { block.invoke() } }.apply {
        if (daemon)             this.isDaemon = true
        // The default of -1 keeps the inherited priority.
        if (priority > 0)       this.priority = priority
        if (name != null)       this.name = name
        if (loader != null)     this.contextClassLoader = loader
        if (start)              this.start()
    }
}
