/*
 * Wraps a Status and a PhraseAffinityResponse for transport in a Parcel, with writing handed to
 * the creator's static writeToParcel and reading done by Android through CREATOR.
 */
package com.google.android.gms.search.queries;

import android.os.Parcel;

import com.google.android.gms.appdatasearch.PhraseAffinityResponse;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GetPhraseAffinityCall$Response
  implements SafeParcelable
{
  public static final GetPhraseAffinityCallResponseCreator CREATOR = new GetPhraseAffinityCallResponseCreator();
  /**
   * Null when built with the no-arg constructor until a caller assigns it.
   */
  public PhraseAffinityResponse affinity;
  final int mVersionCode;
  public Status status;

  public GetPhraseAffinityCall$Response()
  {
    this.mVersionCode = 1;
  }

  /**
   * Package-private, so only same-package code can supply a version other than the default 1.
   */
  GetPhraseAffinityCall$Response(int versionCode, Status status, PhraseAffinityResponse affinity)
  {
    this.mVersionCode = versionCode;
    this.status = status;
    this.affinity = affinity;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    GetPhraseAffinityCallResponseCreator.writeToParcel(this, out, flags);
  }
}
