/*
 * Parcelable holder of three strings: a source directory, a link directory and a link name.
 * writeToParcel writes them in that order, and both the Parcel constructor and readFromParcel read
 * them back in the same order. Adding a field means changing all three at the same position.
 */
package com.hihonor.android.elnedor.hnsync;

import android.os.Parcel;
import android.os.Parcelable;

class LinkDirectory implements Parcelable {
  String mLinkDir = null;
  String mLinkName = null;
  String mSrcDir = null;
  
  /**
   * Rebuilds instances through the Parcel constructor, as Parcelable requires.
   */
  public static final Parcelable.Creator<LinkDirectory> CREATOR = new Parcelable.Creator<LinkDirectory>() {
    @Override
    public LinkDirectory createFromParcel(Parcel param1Parcel) {
      return new LinkDirectory(param1Parcel);
    }
    
    @Override
    public LinkDirectory[] newArray(int param1Int) {
      return new LinkDirectory[param1Int];
    }
  };
  
  LinkDirectory() {
    this.mSrcDir = null;
    this.mLinkDir = null;
    this.mLinkName = null;
  }
  
  LinkDirectory(String paramString1, String paramString2, String paramString3) {
    this.mSrcDir = paramString1;
    this.mLinkDir = paramString2;
    this.mLinkName = paramString3;
  }
  
  /**
   * Reads without a null check, so the Parcel must have been filled by writeToParcel.
   */
  LinkDirectory(Parcel paramParcel) {
    this.mSrcDir = paramParcel.readString();
    this.mLinkDir = paramParcel.readString();
    this.mLinkName = paramParcel.readString();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  public String getLinkDir() {
    return this.mLinkDir;
  }
  
  public String getLinkName() {
    return this.mLinkName;
  }
  
  public String getSourceDir() {
    return this.mSrcDir;
  }
  
  /**
   * Overwrites all three fields in place; a null Parcel leaves the object unchanged.
   */
  public void readFromParcel(Parcel paramParcel) {
    if (paramParcel == null)
      return; 
    this.mSrcDir = paramParcel.readString();
    this.mLinkDir = paramParcel.readString();
    this.mLinkName = paramParcel.readString();
  }
  
  public void setLinkDir(String paramString) {
    this.mLinkDir = paramString;
  }
  
  public void setLinkName(String paramString) {
    this.mLinkName = paramString;
  }
  
  public void setSourceDir(String paramString) {
    this.mSrcDir = paramString;
  }
  
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    // A null Parcel is ignored.
    if (paramParcel == null)
      return; 
    paramParcel.writeString(this.mSrcDir);
    paramParcel.writeString(this.mLinkDir);
    paramParcel.writeString(this.mLinkName);
  }
}
