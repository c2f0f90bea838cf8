package com.obterex.sdk.proguardkeep;

/**
 * Marker for classes whose names the build must keep.
 */
public interface Proguard {
}
