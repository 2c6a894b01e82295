/*
 * Declares the Retrofit endpoints that fetch three JSON configuration files, each relative to the
 * base URL set in RetrofitHelper.
 */
package com.velvalix.drawanywhere.network

import com.velvalix.drawanywhere.model.AdConfig
import com.velvalix.drawanywhere.model.ForceUpdate
import com.velvalix.drawanywhere.model.LandingPageConfig

import retrofit2.http.GET

/**
 * Each suspend call parses the response body into its model type with Gson.
 */
interface DefaultService {
	@GET("premium-config-v2.json")
	suspend fun getAdConfig(): AdConfig

	@GET("force-update-config-v2.json")
	suspend fun getForceUpdateConfig(): ForceUpdate

	@GET("landing-page-config.json")
	suspend fun getLandingPageConfig(): LandingPageConfig
}
