package cn.fenvaro.tools.soundmeter.backup.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class ErrorLambdaA(private val scope: CoroutineScope) : Function1<String,Unit> {
   override fun invoke(errorMsg: String) {
      // Cancels the captured scope, with the error text as the reason.
      scope.cancel(errorMsg)
   }
}
