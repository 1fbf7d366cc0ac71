/*
 * Holds a mutable name, path and integer mode with plain getters and setters; the constructor sets
 * mode to 1 and no setter checks its input.
 */
package com.hihonor.android.elnedor.hnsync;

public class LinkDirectory2 {
    /**
     * Starts at 1; only setMode changes it.
     */
    private int mode;
    private String path;
    private String name;

    /**
     * Constructs with name and path.
     *
     * @param name display name
     * @param path directory path
     */
    public LinkDirectory2(String name, String path) {
        this.name = name;
        this.path = path;
        mode = 1;
    }

    public int getMode() {
        return mode;
    }

    public String getPath() {
        return path == null ? null : this.path;
    }

    public String getName() {
        return name == null ? null : this.name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }
}
