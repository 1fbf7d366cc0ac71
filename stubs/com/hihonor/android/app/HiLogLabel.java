package com.hihonor.android.app;

/** Stand-in for the vendor's log label: the log type, the domain and the tag of an authorised log. */
public class HiLogLabel {
    final int type;
    final int domain;
    final String tag;

    public HiLogLabel(int type, int domain, String tag) {
        this.type = type;
        this.domain = domain;
        this.tag = tag;
    }
}
