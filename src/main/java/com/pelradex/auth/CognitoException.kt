package com.pelradex.auth

/** A failed account call: [type] is Cognito's error `__type` (or Network, BadResponse, …), [message] the user's text. */
class CognitoException(val type: String, message: String) : Exception(message)
