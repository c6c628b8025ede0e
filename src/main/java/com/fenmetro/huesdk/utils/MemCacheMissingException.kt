package com.fenmetro.huesdk.utils

/**
 * Exception which is thrown if no cache entry is found in MemCache.
 */
class MemCacheMissingException : Exception()
