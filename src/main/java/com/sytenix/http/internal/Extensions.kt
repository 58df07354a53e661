/*
 * Builds OkHttp requests from HttpClientRequest objects and writes file-download responses to
 * disk, reporting each outcome back to the CoreFileRequest. toOkHttp picks a builder from
 * httpOperation; each builder attaches the same headers but places parameters differently: in the
 * query string, a form body, multipart parts or a raw body. The two negative-or-zero status
 * constants separate failures that may be retried (0) from those that may not (-1). A GET whose
 * encoded URL is longer than 2047 bytes is sent as a form POST instead.
 */
package com.sytenix.http.internal

import com.sytenix.httpcore.FilePart
import com.sytenix.httpcore.HttpOperation
import com.sytenix.httpcore.Response
import com.sytenix.httpcore.downloadToFile
import com.sytenix.httpcore.internal.HttpClientRequest
import com.sytenix.internal.jni.CoreFileRequest
import com.sytenix.internal.jni.CoreHTTPOperation

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Invalid status code when the request has failed and no retry should occur
const val HTTP_STATUS_CODE_FAILED_NONRECOVERABLE = -1

// Invalid status code when the request has failed but a retry should occur if needed
const val HTTP_STATUS_CODE_FAILED_RECOVERABLE = 0

/**
 * Max byte length to make a url string get requests.
 * Over this length a url string will be transmitted with post requests.
 */
internal const val MAX_BYTE_LENGTH_URL_GET = 2047

/**
 * Default HTTP ETag is used in Response's constructor.
 */
internal const val HTTP_NO_ETAG = ""

/**
 * Convenience extension to get response statusCode. Returns [HTTP_STATUS_CODE_FAILED_RECOVERABLE]
 * since a statusCode of 0 indicates a failed network request but a request can be retried.
 */
internal val Result<Response>.statusCode: Int
    get() = if (isFailure) HTTP_STATUS_CODE_FAILED_RECOVERABLE else getOrNull()?.code ?: HTTP_STATUS_CODE_FAILED_RECOVERABLE

/**
 * Writes the response to disk at [filePath].
 */
internal suspend fun CoreFileRequest.handleFileDownload(
    response: Response,
    progressListener: ((Long, Long) -> Unit)?
) {
    // Write the stream to disk on the IO dispatcher.
    withContext(Dispatchers.IO) {
        // If body is null, totalBytesToReceive becomes 0 and nothing is streamed. The empty temp
        // file is still renamed into place and reported as success.
        val responseBody = response.body
        // This is declared outside the try so the catch block can delete a partly written temp
        // file.
        var tempFile: File? = null

        try {
            val actualFile = File(filePath)
            val dir = actualFile.parentFile

            // Validate the download path is an existing directory
            if (dir?.exists() != true)
                // Throwing here routes a missing directory into the catch below, which reports
                // status -1 to the core request instead of letting the exception escape.
                throw IllegalStateException("File download path does not exist: ${actualFile.parentFile}")

            // Update the total bytes to receive
            totalBytesToReceive = responseBody?.contentLength() ?: 0

            // Writing to a temp file allows us to do a final rename once writing is complete.
            tempFile = File.createTempFile(actualFile.name, null, actualFile.parentFile)

            // Update currentBytesReceived and post progress updates to the listener
            responseBody?.downloadToFile(tempFile) { total, current ->
                // Report progress to the progress listener
                progressListener?.invoke(total, current)
                // Update the currentBytesReceived
                currentBytesReceived = current
            }

            // Rename to final download location, in case of success
            if (!tempFile.renameTo(actualFile)) throw IOException("Failed to rename temporary download file.")

        } catch (ex: Throwable) {
            // If anything fails, delete the temp file
            tempFile?.delete()
            // Report back to CoreFileRequest that the file failed to download
            handleResponseWithResponse(
                null,
                HTTP_NO_ETAG,
                responseBody?.contentType(),
                HTTP_STATUS_CODE_FAILED_NONRECOVERABLE,
                ex,
                null
            )
            // This return stops the success report below from also running after a failure has
            // already been reported.
            return@withContext
        }

        // If everything succeeds, ensure the temp file is deleted
        tempFile?.delete()

        // Report back to CoreFileRequest that the file was successfully downloaded
        handleResponseWithResponse(
            null,
            HTTP_NO_ETAG,
            responseBody?.contentType(),
            response.code,
            null,
            null
        )
    }
}

/**
 * Returns a new request synthesized from an [HttpClientRequest].
 */
internal fun HttpClientRequest.toOkHttp(): Request {
    // HttpOperation.Get and any value not listed fall through to buildRequest, which may itself
    // turn into a POST.
    val request = when (httpOperation) {
        HttpOperation.RawPost -> createRawPost(this)
        HttpOperation.MultipartPost -> createMultipartPost(this)
        HttpOperation.Post -> createPost(this)
        HttpOperation.Head -> createHead(this)
        else -> buildRequest(this)
    }
    return request
}

/**
 * For example, a URL with enough query parameters to encode to 2100 UTF-8 bytes exceeds 2047 and
 * goes to createPost. Non-ASCII characters count as several bytes each. The POST uses the original
 * url and sends the parameters as a form body.
 */
private fun buildRequest(httpClientRequest: HttpClientRequest): Request {
    // add query parameters to the url
    val httpUrlBuilder = httpClientRequest.url.toHttpUrl().newBuilder()
    // add parameters to the request
    httpClientRequest.parameters.forEach { httpUrlBuilder.addQueryParameter(it.name, it.value) }
    // addQueryParameter percent-encodes names and values, so the length check below measures the
    // encoded URL.
    val httpUrl = httpUrlBuilder.build()

    // check the request url length, if it too large, perform a POST request instead of a GET
    return if (httpUrl.toString().toByteArray().size > MAX_BYTE_LENGTH_URL_GET) {
        // build the request for a POST operation instead
        createPost(httpClientRequest)
    } else {
        // build the request for a GET operation
        val builder = Request.Builder().url(httpUrl)
        // add the headers to the request
        httpClientRequest.headers.forEach { builder.addHeader(it.name, it.value) }
        // Headers are added only on this GET branch because createPost adds them itself on the
        // fallback path.
        builder.build()
    }
}

private fun createRawPost(httpClientRequest: HttpClientRequest): Request {
    // A null rawData sends an empty body. contentType must parse as a media type, since
    // toMediaType throws on malformed input.
    val rawData = httpClientRequest.rawData ?: byteArrayOf()
    // build the request
    val builder = Request.Builder()
        .url(httpClientRequest.url)
    // add the headers to the request
    httpClientRequest.headers.forEach { builder.addHeader(it.name, it.value) }
    // create the requestBody with a raw data
    val requestBody = rawData.toRequestBody(httpClientRequest.contentType.toMediaType())
    return builder.post(requestBody).build()
}

private fun createMultipartPost(httpClientRequest: HttpClientRequest): Request {
    // create a multipartBodyBuilder to build the requestBody
    val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
    // add parameters to the requestBody
    httpClientRequest.parameters.forEach {
        // Text parameters are added before any file parts, so they come first in the body.
        multipartBodyBuilder.addFormDataPart(it.name, it.value)
    }
    // add fileParts to the requestBody
    httpClientRequest.fileParts.forEach {
        // A null contentType gives a part with no media type.
        multipartBodyBuilder.addFormDataPart(
            it.name,
            it.filename,
            it.data.toRequestBody(it.contentType?.toMediaType())
        )
    }
    // OkHttp's build throws if no parameters and no file parts were added, since a multipart body
    // needs at least one part.
    val multipartBody = multipartBodyBuilder.build()
    // build the request
    val builder = Request.Builder().url(httpClientRequest.url)
    // add the headers to the request
    httpClientRequest.headers.forEach { builder.addHeader(it.name, it.value) }
    builder.post(multipartBody)
    return builder.build()
}

private fun createPost(httpClientRequest: HttpClientRequest): Request {
    // FormBody url-encodes each name and value. With no parameters, the POST body is empty.
    val formBodyBuilder = FormBody.Builder()
    // add the parameters to formBody
    httpClientRequest.parameters.forEach { formBodyBuilder.add(it.name, it.value) }
    val formBody = formBodyBuilder.build()
    // build the request
    val builder = Request.Builder().url(httpClientRequest.url)
    // add the headers to the request
    httpClientRequest.headers.forEach { builder.addHeader(it.name, it.value) }
    // set the form body and return the request
    builder.post(formBody)
    return builder.build()
}

/**
 * The URL is built the same way as in buildRequest, but there is no length check, so long query
 * strings stay on the HEAD request.
 */
private fun createHead(httpClientRequest: HttpClientRequest): Request {
    // add query parameters to the url if any
    val httpUrlBuilder = httpClientRequest.url.toHttpUrl().newBuilder()
    // add parameters to the request if any
    httpClientRequest.parameters.forEach { httpUrlBuilder.addQueryParameter(it.name, it.value) }
    // build the http headUrl
    val httpUrl = httpUrlBuilder.build()
    // build the request
    val builder = Request.Builder().url(httpUrl)
    // add the headers to the request
    httpClientRequest.headers.forEach { builder.addHeader(it.name, it.value) }
    // make it a HEAD request and return it
    builder.head()
    return builder.build()
}

/**
 * Convenience extension to convert [CoreHTTPOperation] to [HttpOperation].
 */
internal fun CoreHTTPOperation.convertToPublic(): HttpOperation {
    // Each of the four listed native operations maps one-to-one onto a public operation that
    // toOkHttp handles. Head has no native counterpart here.
    return when (this) {
        CoreHTTPOperation.GET -> HttpOperation.Get
        CoreHTTPOperation.POST -> HttpOperation.Post
        CoreHTTPOperation.RAWPOST -> HttpOperation.RawPost
        CoreHTTPOperation.MULTIPARTPOST -> HttpOperation.MultipartPost
        else -> TODO("CoreHTTPOperation enum not implemented")
    }
}
