package de.melterel.android.model

/**
 * Body of the login request.
 */
class LoginData(val email: String?, val password: String?)
