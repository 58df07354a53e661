/* Stand-in for the mapping SDK's HTTP request description that the core hands to OkHttp. */
package com.sytenix.httpcore.internal

import com.sytenix.httpcore.FilePart
import com.sytenix.httpcore.HttpOperation

public class HttpField(public val name: String, public val value: String)

public class HttpClientRequest(
    public val url: String,
    public val httpOperation: HttpOperation,
    public val parameters: List<HttpField> = emptyList(),
    public val headers: List<HttpField> = emptyList(),
    public val rawData: ByteArray? = null,
    public val contentType: String = "application/octet-stream",
    public val fileParts: List<FilePart> = emptyList()
)
