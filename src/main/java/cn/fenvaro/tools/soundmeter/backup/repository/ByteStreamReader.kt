package cn.fenvaro.tools.soundmeter.backup.repository

import java.io.ByteArrayOutputStream
import java.io.OutputStream

  /**
   * Reads the buffered stream content as UTF-8 text
   */
  internal class ByteStreamReader(private val stream: OutputStream?) {
    suspend fun read(): String {
        // The stream must be a non-null ByteArrayOutputStream, otherwise the cast fails.
        return (stream as ByteArrayOutputStream).toString(Charsets.UTF_8.name())
    }
}
