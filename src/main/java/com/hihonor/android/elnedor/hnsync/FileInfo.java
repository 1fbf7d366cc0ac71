/*
 * Preview record for a shared file. It passes its details to BaseFilePreviewInfo and also keeps
 * its own name, size, count and thumbnail, which the overriding getters return.
 */
package com.hihonor.android.elnedor.hnsync;

import com.hihonor.nearbysdk.DTCP.fileinfo.BaseFilePreviewInfo;

public class FileInfo extends BaseFilePreviewInfo {
  private String fileName;
  
  private int fileNum;
  
  private long fileSize;
  
  private byte[] thumbnail;
  
  /**
   * Leaves every local field at its default, null or 0.
   */
  protected FileInfo() {}
  
  /**
   * The third string is the file name. The thumbnail array is stored by reference and not passed
   * to the superclass.
   */
  public FileInfo(String paramString1, byte[] paramArrayOfbyte, String paramString2, String paramString3, long paramLong, int paramInt, String paramString4, String paramString5) {
    super(paramString1, paramString2, paramString3, paramLong, paramInt, paramString4, paramString5);
    this.fileName = paramString3;
    this.fileSize = paramLong;
    this.fileNum = paramInt;
    this.thumbnail = paramArrayOfbyte;
  }
  
  @Override
  public String getFileName() {
    return this.fileName;
  }
  
  @Override
  public int getFileNum() {
    return this.fileNum;
  }
  
  @Override
  public long getFileSize() {
    return this.fileSize;
  }
  
  @Override
  public byte[] getThumbnail() {
    return this.thumbnail;
  }
  
  /**
   * Setters change only these local fields, which the getters above read.
   */
  public void setFileName(String paramString) {
    this.fileName = paramString;
  }
  
  public void setFileNum(int paramInt) {
    this.fileNum = paramInt;
  }
  
  public void setFileSize(long paramLong) {
    this.fileSize = paramLong;
  }
  
  public void setThumbnail(byte[] paramArrayOfbyte) {
    this.thumbnail = paramArrayOfbyte;
  }
}
