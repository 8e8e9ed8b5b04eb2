/*
 * Holds a Status and a SearchResults for transfer through a Parcel, delegating writing to the
 * creator's static writeToParcel; Android recreates instances from CREATOR.
 */
package com.google.android.gms.search.queries;

import android.os.Parcel;

import com.google.android.gms.appdatasearch.SearchResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GlobalQueryCall$Response
  implements SafeParcelable
{
  public static final GlobalQueryCallResponseCreator CREATOR = new GlobalQueryCallResponseCreator();
  /**
   * Null after the no-arg constructor until the producer sets it.
   */
  public SearchResults documents;
  final int mVersionCode;
  public Status status;

  public GlobalQueryCall$Response()
  {
    this.mVersionCode = 1;
  }

  GlobalQueryCall$Response(int versionCode, Status status, SearchResults documents)
  {
    this.mVersionCode = versionCode;
    this.status = status;
    this.documents = documents;
  }

  /**
   * Zero tells the Parcelable contract that no file descriptors are written.
   */
  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    GlobalQueryCallResponseCreator.writeToParcel(this, out, flags);
  }
}
