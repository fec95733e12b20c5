package com.talbemex.dms.resolver;

/**
 * A resolver answer that can't be read as resolved content.
 */
public class ResolvedContentException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public ResolvedContentException(String message) {
        super(message);
    }
}
