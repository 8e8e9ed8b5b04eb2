/*
 * Holds a Status and an int array of ids for transport in a Parcel; writing is delegated to the
 * creator's static writeToParcel, and CREATOR lets Android rebuild the object on the receiving
 * side.
 */
package com.google.android.gms.search.global;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GetPendingExperimentIdsCall$Response
  implements SafeParcelable
{
  public static final GetPendingExperimentIdsCallResponseCreator CREATOR = new GetPendingExperimentIdsCallResponseCreator();
  /**
   * May be null when built with the no-arg constructor and never assigned.
   */
  public int[] experimentIds;
  final int mVersionCode;
  public Status status;

  public GetPendingExperimentIdsCall$Response()
  {
    this.mVersionCode = 1;
  }

  /**
   * Keeps the caller's array rather than a copy, so mutations after construction are visible.
   */
  GetPendingExperimentIdsCall$Response(int versionCode, Status status, int[] experimentIds)
  {
    this.mVersionCode = versionCode;
    this.status = status;
    this.experimentIds = experimentIds;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    GetPendingExperimentIdsCallResponseCreator.writeToParcel(this, out, flags);
  }
}
