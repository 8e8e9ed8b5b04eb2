/*
 * Carries a request with no payload beyond a version code across a Parcel; the creator's static
 * writeToParcel does the writing, and Android rebuilds instances through the public CREATOR field.
 */
package com.google.android.gms.search.global;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GetCurrentExperimentIdsCall$Request
  implements SafeParcelable
{
  public static final GetCurrentExperimentIdsCallRequestCreator CREATOR = new GetCurrentExperimentIdsCallRequestCreator();
  /**
   * Layout version of the parcel; the public constructor always sets it to 1.
   */
  final int mVersionCode;

  public GetCurrentExperimentIdsCall$Request()
  {
    this.mVersionCode = 1;
  }

  /**
   * Package-private so same-package code can rebuild a request with whatever version it read
   * instead of the default 1.
   */
  GetCurrentExperimentIdsCall$Request(int versionCode)
  {
    this.mVersionCode = versionCode;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    GetCurrentExperimentIdsCallRequestCreator.writeToParcel(this, out, flags);
  }
}
