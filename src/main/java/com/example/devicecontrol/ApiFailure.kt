/*
 * IOException that also carries a numeric status with its message.
 */
package com.example.devicecontrol

import java.io.IOException

class ApiFailure(val status: Int, message: String) : IOException(message)
