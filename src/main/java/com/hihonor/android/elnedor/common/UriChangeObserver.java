/*
 * Base for content observers that watch one URI supplied by a subclass and call onUriChanged only
 * when the reported change URI contains a given key. register and unregister use the resolver
 * passed in, and both do nothing if it is null.
 */
package com.hihonor.android.elnedor.common;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public abstract class UriChangeObserver extends ContentObserver {
    private final ContentResolver resolver;
    private final String uriKey;

    protected abstract Uri getObservedUri();

    protected abstract void onUriChanged();

    public UriChangeObserver(Handler handler, ContentResolver resolver, String uriKey) {
        super(handler);
        this.resolver = resolver;
        this.uriKey = uriKey;
    }

    protected ContentResolver getResolver() {
        return this.resolver;
    }

    public void register() {
        Uri observedUri = getObservedUri();
        if (this.resolver != null) {
            // Passing false means changes to descendant URIs are not delivered, only changes to
            // this exact URI.
            this.resolver.registerContentObserver(observedUri, false, this);
        }
    }

    public void unregister() {
        if (this.resolver != null) {
            this.resolver.unregisterContentObserver(this);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // A plain substring match: a null URI, or one without the key, is ignored after the base
        // handler runs.
        if (uri != null && uri.toString().contains(this.uriKey)) {
            onUriChanged();
        }
    }
}
