package com.elnevia.core;

/**
 * Used to represent memory profiles. Must be specified when creating
 * W3wEngine for a specific language.
 */
public enum W3wProfileEnum {

    /**
     * optimised option for Android or other Java space constrained environments
     */
    OPTIMISED_FOR_ANDROID,
    /**
     * Optimised for server environments
     */
    OPTIMISED_FOR_SERVER
}
