/*
 * Parcelable settings bundle with a discovery name, a one-byte auth value and an array of
 * Directory entries. It writes name, auth byte, then the typed Directory array. The Parcel
 * constructor and readFromParcel read back in that order, using Directory.CREATOR for the array.
 */
package com.hihonor.android.elnedor.hnsync;

import android.os.Parcel;
import android.os.Parcelable;

class SambaConfig implements Parcelable {
  private byte mAuth = 0;
  
  private String mDiscoveryName = null;
  
  private Directory[] mDirs = null;
  
  public static final Parcelable.Creator<SambaConfig> CREATOR = new Parcelable.Creator<SambaConfig>() {
      @Override
      public SambaConfig createFromParcel(Parcel param1Parcel) {
        return new SambaConfig(param1Parcel);
      }
      
      @Override
      public SambaConfig[] newArray(int param1Int) {
        return new SambaConfig[param1Int];
      }
    };
  
  SambaConfig() {
    this.mDiscoveryName = null;
    this.mAuth = 0;
    this.mDirs = null;
  }
  
  SambaConfig(String paramString, byte paramByte, Directory[] paramArrayOfDirectory) {
    this.mDiscoveryName = paramString;
    this.mAuth = paramByte;
    this.mDirs = paramArrayOfDirectory;
  }
  
  SambaConfig(Parcel paramParcel) {
    this.mDiscoveryName = paramParcel.readString();
    this.mAuth = paramParcel.readByte();
    // Pairs with writeTypedArray, so each Directory is rebuilt through its own CREATOR.
    this.mDirs = paramParcel.createTypedArray(Directory.CREATOR);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  /**
   * Replaces all three fields in place; does nothing for a null Parcel.
   */
  public void readFromParcel(Parcel paramParcel) {
    if (paramParcel == null)
      return; 
    this.mDiscoveryName = paramParcel.readString();
    this.mAuth = paramParcel.readByte();
    this.mDirs = paramParcel.createTypedArray(Directory.CREATOR);
  }
  
  public void setAuth(byte paramByte) {
    this.mAuth = paramByte;
  }
  
  /**
   * Keeps the caller's array by reference, so later changes to it show up when the config is
   * written.
   */
  public void setDirectory(Directory[] paramArrayOfDirectory) {
    this.mDirs = paramArrayOfDirectory;
  }
  
  public void setDiscoveryName(String paramString) {
    this.mDiscoveryName = paramString;
  }
  
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    if (paramParcel == null)
      return; 
    paramParcel.writeString(this.mDiscoveryName);
    paramParcel.writeByte(this.mAuth);
    // The flags are passed on to each Directory's own writeToParcel.
    paramParcel.writeTypedArray(this.mDirs, paramInt);
  }
}
