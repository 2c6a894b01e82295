/*
 * Builds the Retrofit client for the remote configuration host, backed by an OkHttp client with
 * 30-second timeouts and basic request logging.
 */
package com.velvalix.drawanywhere.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {
	private const val BASE_URL = "https://config-host.example/DrawAnyWhereData/"

	private fun getOkHttpClient(): OkHttpClient {
		val logging = HttpLoggingInterceptor().apply {
			// BASIC logs only the request and response lines, not headers or bodies.
			level = HttpLoggingInterceptor.Level.BASIC
		}

		return OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.addInterceptor(logging)
			.build()
	}

	/**
	 * Each call builds a new Retrofit instance with its own new OkHttpClient, so callers that want
	 * one shared client should keep the result.
	 */
	fun getInstance(): Retrofit {
		return Retrofit.Builder()
			.baseUrl(BASE_URL)
			.client(getOkHttpClient())
			.addConverterFactory(GsonConverterFactory.create())
			.build()
	}

	val baseUrl: String
		get() = BASE_URL
}
