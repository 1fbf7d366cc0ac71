/*
 * Parcelable pair of a user name and a password string. The Parcel order is user name, then
 * password, and the Parcel constructor, readFromParcel and writeToParcel all keep it.
 */
package com.hihonor.android.elnedor.hnsync;

import android.os.Parcel;
import android.os.Parcelable;

class UserInfo implements Parcelable {
  private String mPassWord = null;
  
  private String mUserName = null;
  
  public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
      @Override
      public UserInfo createFromParcel(Parcel param1Parcel) {
        return new UserInfo(param1Parcel);
      }
      
      @Override
      public UserInfo[] newArray(int param1Int) {
        return new UserInfo[param1Int];
      }
    };
  
  /**
   * The LinkDirectory2's name becomes the user name and its path becomes the password.
   */
  UserInfo(LinkDirectory2 paramLinkDirectory2) {
    this.mUserName = paramLinkDirectory2.getName();
    this.mPassWord = paramLinkDirectory2.getPath();
  }
  
  UserInfo(String paramString1, String paramString2) {
    this.mUserName = paramString1;
    this.mPassWord = paramString2;
  }
  
  /**
   * Reads without a null check, so the Parcel must come from writeToParcel.
   */
  UserInfo(Parcel paramParcel) {
    this.mUserName = paramParcel.readString();
    this.mPassWord = paramParcel.readString();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  public String getPassWord() {
    return this.mPassWord;
  }
  
  public String getUserName() {
    return this.mUserName;
  }
  
  /**
   * Overwrites both fields; a null Parcel leaves them as they are.
   */
  public void readFromParcel(Parcel paramParcel) {
    if (paramParcel == null)
      return; 
    this.mUserName = paramParcel.readString();
    this.mPassWord = paramParcel.readString();
  }
  
  public void setPassWord(String paramString) {
    this.mPassWord = paramString;
  }
  
  public void setUserName(String paramString) {
    this.mUserName = paramString;
  }
  
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    if (paramParcel == null)
      return; 
    paramParcel.writeString(this.mUserName);
    paramParcel.writeString(this.mPassWord);
  }
}
