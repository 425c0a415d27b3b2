package com.evrovel.sdk;

/**
 * Plugin initialisation progress, moving from uninitialised through in progress to inited.
 */
public enum InitState {
    Uninitialized,
    InitInProgress,
    Inited
}
