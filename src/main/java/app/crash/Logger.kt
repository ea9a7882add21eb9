/*
 * Logs through the action given to logChunked, and only while the one shared flag enabled is true.
 * Every named helper routes to info or error, which differ only in the action they pass,
 * NoOpTagLogAction or NoOpMsgLogAction. A message goes out whole or in 3072-character pieces,
 * optionally prefixed with the thread name. The caller's stack frames can follow the message.
 */
package app.crash

class Logger {
    companion object {
        @JvmField
        var enabled: Boolean = true

        /**
         * All four read the same field, so they always agree and change together when enabled is
         * set.
         */
        val isEnabled: Boolean get() = enabled
        val isDebug: Boolean get() = enabled
        val debugEnabled: Boolean get() = enabled
        val assertionsEnabled: Boolean get() = enabled

        /** The companion itself, for Java's default-args call form of [log]. */
        @JvmField
        val instance: Companion = this

        /**
         * By default there is no thread prefix and no frame listing; limit 5 only takes effect
         * when any is true.
         */
        fun info(tag: String, msg: String, ps: Boolean = false, limit: Int = 5, any: Boolean = false) =
            logChunked(tag, msg, ps, any, limit, NoOpTagLogAction)

        fun error(tag: String, msg: String, ps: Boolean = false, limit: Int = 5, any: Boolean = false) =
            logChunked(tag, msg, ps, any, limit, NoOpMsgLogAction)

        fun log(tag: String, msg: String, ps: Boolean = false, limit: Int = 5, any: Boolean = false) = info(tag, msg, ps, limit, any)

        /** Java's form of the default-args call: each set bit of mask (4 = ps, 8 = limit, 16 = any) takes that default. */
        fun log(logger: Companion, tag: String, msg: String, ps: Boolean, limit: Int, any: Boolean, mask: Int) =
            logger.log(tag, msg, if (mask and 4 != 0) false else ps, if (mask and 8 != 0) 5 else limit, if (mask and 16 != 0) false else any)

        /**
         * These shorthands take no options, so none of them adds the thread prefix or lists caller
         * frames.
         */
        fun logChunked(tag: String, msg: String) = info(tag, msg)
        fun logLongC(tag: String, msg: String) = info(tag, msg)
        fun d(tag: String, msg: String) = info(tag, msg)
        fun i(tag: String, msg: String) = info(tag, msg)
        fun logDebug(tag: String, msg: String) = info(tag, msg)
        fun logWarn(tag: String, msg: String) = error(tag, msg)
        fun e(tag: String, msg: String) = error(tag, msg)
        fun logError(tag: String, msg: String) = error(tag, msg)
        fun errorChunked(tag: String, msg: String) = error(tag, msg)
        fun logChunkedError(tag: String, msg: String) = error(tag, msg)

        /**
         * Nothing is logged while enabled is false.
         */
        fun logChunked(tag: String, msg: String, ps: Boolean, any: Boolean, limit: Int, action: (tag: String, msg: String) -> Unit) {
            // A local function, so it can use tag, ps and action. With ps it writes "Thread-" plus
            // the current thread's name, then a full-width comma, then the text.
            fun logLine(m: String) {
                if (ps) {
                    action(tag, "Thread-" + Thread.currentThread().name + "，" + m)
                } else {
                    action(tag, m)
                }
            }

            if (enabled) {
                val encodeMsg = msg

                // Messages over 3072 chars go out in pieces; e.g. 7000 chars gives 3072, 3072 and
                // 856.
                if (encodeMsg.length <= 3072) {
                    logLine(encodeMsg)
                } else {
                    val list = mutableListOf<String>()
                    var data = encodeMsg
                    while (data.length > 3072) {
                        val currentMsg = data.substring(0, 3072)
                        data = data.replace(currentMsg, "")
                        list.add(currentMsg)
                    }
                    list.add(data)
                    // Only the first piece gets the thread-name prefix.
                    list.forEachIndexed { i, m ->
                        if (i == 0) {
                            logLine(m)
                        } else {
                            action(tag, m)
                        }
                    }
                }
                if (any) {
                    // Skips the stack-trace call's own frames and Logger frames, then lists up
                    // to limit caller frames.
                    Thread.currentThread().stackTrace.drop(2)
                        .dropWhile { it.className.contains("Logger") }
                        .take(limit)
                        .forEach {
                            // Frames go straight to action, without the thread prefix even when ps
                            // is set.
                            action(tag, "${it.className}：${it.methodName}")
                        }
                }
            }
        }
    }
}
