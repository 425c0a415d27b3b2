package com.evrovel.sdk;

/**
 * Why an ad or a creative failed to load.
 */
public final class NError {
    public enum Code {
        Network,
        Response
    }

    public final Code _code;
    public final String _message;

    public NError(Code code, String message) {
        _code = code;
        _message = message;
    }

    @Override
    public String toString() {
        // E.g. "Network: Error loading page: offline".
        return _code + ": " + _message;
    }
}
