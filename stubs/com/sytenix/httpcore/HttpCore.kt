/*
 * Stand-in for the mapping SDK's public HTTP types. Responses are OkHttp's own, and downloadToFile
 * streams a response body to a file, reporting total and received bytes after each chunk.
 */
package com.sytenix.httpcore

import java.io.File
import okhttp3.ResponseBody

public typealias Response = okhttp3.Response

public enum class HttpOperation { Get, Post, RawPost, MultipartPost, Head }

public class FilePart(public val name: String, public val filename: String, public val data: ByteArray, public val contentType: String?)

public fun ResponseBody.downloadToFile(file: File, progress: (Long, Long) -> Unit) {
    val total = contentLength()
    var current = 0L
    byteStream().use { input ->
        file.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                current += read
                progress(total, current)
            }
        }
    }
}
