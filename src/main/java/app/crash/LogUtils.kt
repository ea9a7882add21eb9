package app.crash

internal class LogUtils {
    companion object {
        internal var enabled: Boolean = true

        fun info(tag: String, msg: String, ps: Boolean = false, limit: Int = 5, any: Boolean = false) =
            logChunked(tag, msg, any, ps, limit, NoOpTagLogAction)

        fun error(tag: String, msg: String, ps: Boolean = false, limit: Int = 5, any: Boolean = false) =
            logChunked(tag, msg, any, ps, limit, NoOpMsgLogAction)

        /**
         * Nothing is logged while enabled is false.
         */
        fun logChunked(tag: String, msg: String, ps: Boolean, any: Boolean, limit: Int, action: (tag: String, msg: String) -> Unit) {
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
                    // Skips the stack-trace call's own frames and LogUtils frames, then lists up
                    // to limit caller frames.
                    Thread.currentThread().stackTrace.drop(2)
                        .dropWhile { it.className.contains("LogUtils") }
                        .take(limit)
                        .forEach {
                            action(tag, "${it.className}：${it.methodName}")
                        }
                }
            }
        }
    }
}
