/*
 * Parcelable request that holds only a version code and defers writing to its creator's static
 * writeToParcel, with CREATOR as the entry point Android uses to read it back.
 */
package com.google.android.gms.search.global;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GetPendingExperimentIdsCall$Request
  implements SafeParcelable
{
  public static final GetPendingExperimentIdsCallRequestCreator CREATOR = new GetPendingExperimentIdsCallRequestCreator();
  /**
   * Fixed at 1 by the public constructor; only same-package code can choose another value.
   */
  final int mVersionCode;

  public GetPendingExperimentIdsCall$Request()
  {
    this.mVersionCode = 1;
  }

  GetPendingExperimentIdsCall$Request(int versionCode)
  {
    this.mVersionCode = versionCode;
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
    GetPendingExperimentIdsCallRequestCreator.writeToParcel(this, out, flags);
  }
}
