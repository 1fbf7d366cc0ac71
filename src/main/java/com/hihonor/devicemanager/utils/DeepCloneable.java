package com.hihonor.devicemanager.utils;

/**
 * Base of the parcelable profile data (properties, services, property models). The subclasses
 * are Parcelables, and a copy of one is made by writing it to a Parcel and reading it back.
 */
public abstract class DeepCloneable {
}
