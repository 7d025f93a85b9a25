/*
 * Builds Instagram embed requests through a Retrofit interface, where getEmbed turns a post id
 * into the post's public page address and sends it with the access token.
 */
package com.reachplc.instagram.data

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

class InstagramRemoteService {

    interface Endpoints {
        @GET("instagram_oembed")
        fun embed(@Query("url") url: String, @Query("access_token") accessToken: String): Single<InstagramEmbedResponse>
    }

    companion object {
        /**
         * The id is placed between /p/ and a trailing slash of the post address, so it must not
         * already contain slashes.
         */
        @JvmStatic
        fun getEmbed(endpoints: Endpoints, instagramId: String, accessToken: String): Single<InstagramEmbedResponse> =
            endpoints.embed("https://www.instagram.com/p/$instagramId/", accessToken)
    }
}
