/*
 * Holds three directory names in one package-visible static array.
 */
package com.hihonor.android.elnedor.hnsync;

public class SyncDirNames {
    static final String[] syncDirNames = {"Screenshots", "Recover", ".Gallery2"};
}
