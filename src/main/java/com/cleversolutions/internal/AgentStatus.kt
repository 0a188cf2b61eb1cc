package com.cleversolutions.internal

/**
 * State of an agent or of a network's initialization. The ordinal is exported as "state".
 */
enum class AgentStatus {
    Pending,
    FirstStart,
    Loading,
    Idle,
    Error,
    ErrorDone,
    Timeout,
    InitFailed,
    NotSupportedType,
    Skipped,
    Ignored,
    WrongSize
}
