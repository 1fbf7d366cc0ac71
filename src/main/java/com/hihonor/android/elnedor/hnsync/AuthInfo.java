/*
 * Holds a name and a one-byte type as public, mutable fields.
 */
package com.hihonor.android.elnedor.hnsync;

public class AuthInfo {
  public String name;
  
  public byte type;
}
