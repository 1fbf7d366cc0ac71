/*
 * Callback pair that receives the LinkDirectory that was added or removed.
 */
package com.hihonor.android.elnedor.hnsync;

interface LinkDirectoryListener {
  void onLinkAdded(LinkDirectory paramLinkDirectory);
  
  void onLinkRemoved(LinkDirectory paramLinkDirectory);
}
