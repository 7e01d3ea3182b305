package cn.fenvaro.tools.soundmeter.backup.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * 收到错误信息时取消协程作用域的回调。
 */
internal class ScopeAbortOnIssue(private val scope: CoroutineScope) : (String) -> Unit {
    override operator fun invoke(p1: String) {
        logError(p1)
    }

    /**
     * 以错误信息取消协程作用域。
     */
    fun logError(errorMsg: String) {
        // Cancels every child job of the scope, and the message is kept as the
        // CancellationException text.
        scope.cancel(errorMsg)
    }
}
