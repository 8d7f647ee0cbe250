package it.b810group.safetyseat.models

/** The signed-in user's profile as the API returns it. */
data class UserData(
    val id: String,
    val email: String
)
