package it.b810group.safetyseat

import it.b810group.safetyseat.network.WebApi

/** The WebApi that SafetySeatApplication built last, where the rest of the app reaches it. */
lateinit var webApi: WebApi
    private set

fun setWebApi(newWebApi: WebApi) {
    webApi = newWebApi
}
