package it.b810group.safetyseat.models

/** The stored login: id is the access token sent as access_token, userId the signed-in user. */
data class LoginData(
    val id: String,
    val userId: String
)
