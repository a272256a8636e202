/*
 * Builds one shared Gson, OkHttp client and Retrofit instance and exposes the PotreroApiService
 * that Retrofit generates from them, so every call shares one configuration.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {

    /**
     * Lenient parsing accepts loosely formed JSON instead of failing, and the converter below
     * reuses this same instance.
     */
    val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Each 45-second limit applies separately to the connect, read and write phases, and redirects
     * are followed, including redirects between HTTP and HTTPS.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor(HttpLoggingInterceptor().apply {
            // Every request body carries the token, so nothing of the traffic is logged.
            level = HttpLoggingInterceptor.Level.NONE
        })
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("https://script.google.com/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    val apiService: PotreroApiService = retrofit.create(PotreroApiService::class.java)
}
