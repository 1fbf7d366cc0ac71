/*
 * Declares an empty listener interface that has no methods.
 */
package com.hihonor.android.elnedor.hnsync;

public interface SyncListener {
}
