/*
 * Exception that signals an expired admin session and carries only a message.
 */
package com.quavovik.admin.api

class AdminSessionExpiredException(message: String) : Exception(message)
