package com.solrora.focus

/**
 * Categories a GitNotesException can carry, so callers can react to failures by kind.
 */
enum class GitNotesErrorKind {
    INVALID_INPUT,
    AUTHENTICATION,
    FORBIDDEN,
    NOT_FOUND,
    CONFLICT,
    NETWORK,
    INVALID_RESPONSE,
    CANCELLED,
}
