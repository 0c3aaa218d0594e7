/*
 * Declares two Retrofit POST endpoints that send client locale, platform, version, device and ctk
 * values as query parameters, a Cookie header and a caller-built body, and both parse the reply as
 * InitServiceProctorResult; each returned Call only runs once executed or enqueued.
 */
package com.galnenor.loader.api

import com.galnenor.loader.backend.InitServiceProctorResult
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface InitServiceApiResolver {
    /**
     * The leading slash resolves this path against the base URL's host root, dropping any base
     * path, and the Boolean parameters are sent as true or false.
     */
    @POST("/api/init/v3/pgroups")
    fun getInitProctorGroupsV3(
        @Query("hl") language: String,
        @Query("co") country: String,
        @Query("platform") platform: String,
        @Query("appVersion") appVersion: String,
        @Query("osVersion") osVersion: String,
        @Query("forcedGroupsString") forcedGroupsString: String,
        @Query("generateCtk") generateCtk: Boolean,
        @Query("ctk") ctk: String,
        @Query("selectCountryBy") selectCountryBy: String,
        @Query("deviceId") deviceId: String,
        @Query("tablet") tablet: Boolean,
        @Query("__xxip") xxip: String,
        @Header("Cookie") cookie: String,
        @Body body: RequestBody
    ) : Call<InitServiceProctorResult>

    /**
     * Takes the same inputs as the v3 call apart from generateCtk and tablet.
     */
    @POST("/api/init/v4/startup")
    fun initV4Startup(
        @Query("co") co: String,
        @Query("hl") hl: String,
        @Query("platform") platform: String,
        @Query("appVersion") appVersion: String,
        @Query("osVersion") osVersion: String,
        @Query("forcedGroupsString") forcedGroupsString: String,
        @Query("ctk") ctk: String,
        @Query("selectCountryBy") selectCountryBy: String,
        @Query("deviceId") deviceId: String,
        @Query("__xxip") xxip: String,
        @Header("Cookie") cookie: String,
        @Body body: RequestBody
    ) : Call<InitServiceProctorResult>
}
