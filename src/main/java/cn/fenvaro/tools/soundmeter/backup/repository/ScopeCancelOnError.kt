/*
 * Acts as a (String) -> Unit error callback that cancels the coroutine scope it holds.
 */
package cn.fenvaro.tools.soundmeter.backup.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * 收到错误信息时取消协程作用域的回调。
 */
internal class ScopeCancelOnError(private val scope: CoroutineScope) : (String) -> Unit {
    override operator fun invoke(errorMsg: String) {
        cancelScope(errorMsg)
    }

    /**
     * 以错误信息取消协程作用域。
     */
    fun cancelScope(errorMsg: String) {
        // Cancels every coroutine in the scope and uses the message as the text of the
        // CancellationException.
        scope.cancel(errorMsg)
    }
}
