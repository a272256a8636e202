/*
 * Retrofit interface that sends GET or POST requests to a caller-supplied URL and returns the
 * unparsed response body.
 */
package com.sollafen.ganadera.data.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface PotreroApiService {

    @GET
    suspend fun getAction(@Url url: String): Response<ResponseBody>

    @POST
    suspend fun postAction(
        @Url url: String,
        @Body body: RequestBody
    ): Response<ResponseBody>
}
