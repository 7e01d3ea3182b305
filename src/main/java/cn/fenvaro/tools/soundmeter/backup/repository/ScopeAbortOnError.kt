package cn.fenvaro.tools.soundmeter.backup.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * 收到错误信息时取消协程作用域的回调。
 */
internal class ScopeAbortOnError(private val scope: CoroutineScope) : (String) -> Unit {
    override operator fun invoke(p1: String) {
        logError(p1)
    }

    /**
     * 以错误信息取消协程作用域。
     */
    fun logError(errorMsg: String) {
        // Once cancelled, the scope cannot launch new work. Later launch calls on it start
        // cancelled.
        scope.cancel(errorMsg)
    }
}
