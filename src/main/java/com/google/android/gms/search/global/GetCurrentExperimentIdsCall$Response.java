/*
 * Pairs a Status with an int array of ids and moves them through a Parcel by handing the work to
 * the creator's static writeToParcel. Android recreates instances from the public CREATOR field.
 */
package com.google.android.gms.search.global;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GetCurrentExperimentIdsCall$Response
  implements SafeParcelable
{
  public static final GetCurrentExperimentIdsCallResponseCreator CREATOR = new GetCurrentExperimentIdsCallResponseCreator();
  /**
   * Null after the no-arg constructor until a caller assigns it, since both payload fields are
   * public and mutable.
   */
  public int[] experimentIds;
  final int mVersionCode;
  public Status status;

  public GetCurrentExperimentIdsCall$Response()
  {
    this.mVersionCode = 1;
  }

  /**
   * Stores the given array reference itself, so later changes to the caller's array show through
   * here.
   */
  GetCurrentExperimentIdsCall$Response(int versionCode, Status status, int[] experimentIds)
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
    GetCurrentExperimentIdsCallResponseCreator.writeToParcel(this, out, flags);
  }
}
