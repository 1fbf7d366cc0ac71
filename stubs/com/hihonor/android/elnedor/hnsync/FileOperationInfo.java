package com.hihonor.android.elnedor.hnsync;

/**
 * Stand-in for the Samba daemon's report of a file a computer changed: the operation (1 written,
 * 3 renamed, 4 created), the path and, for a rename, the old path.
 */
public class FileOperationInfo {
    public int mOpType;
    public String mPath;
    public String mOldPath;

    public FileOperationInfo(int opType, String path, String oldPath) {
        this.mOpType = opType;
        this.mPath = path;
        this.mOldPath = oldPath;
    }
}
