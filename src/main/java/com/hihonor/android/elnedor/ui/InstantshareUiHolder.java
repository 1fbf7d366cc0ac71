/*
 * Holds one InstantshareView, given to the constructor and kept in a public final field, behind
 * the InstantshareUi type.
 */
package com.hihonor.android.elnedor.ui;

/**
 * Class InstantshareUiHolder.
 */
public final class InstantshareUiHolder implements InstantshareUi {
    public final InstantshareView view;

    /**
     * Constructor of class.
     */
    public InstantshareUiHolder(InstantshareView inputView) {
        view = inputView;
    }
}
