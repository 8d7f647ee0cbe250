package it.b810group.safetyseat.network

import it.b810group.safetyseat.models.UserData
import retrofit2.http.GET
import retrofit2.http.Path

/** The app's API, built by SafetySeatApplication.initRetrofit. */
interface WebApi {

    @GET("users/{id}")
    suspend fun getUser(@Path("id") id: String): UserData

}
