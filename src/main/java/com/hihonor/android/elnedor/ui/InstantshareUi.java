package com.hihonor.android.elnedor.ui;

/**
 * Interface for Instantshare ui operations.
 */
public interface InstantshareUi {

}
