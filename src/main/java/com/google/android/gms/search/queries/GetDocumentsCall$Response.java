/*
 * Wraps a Status and a DocumentResults for passage through a Parcel; the creator's static
 * writeToParcel does the writing, and Android recreates the object from CREATOR.
 */
package com.google.android.gms.search.queries;

import android.os.Parcel;

import com.google.android.gms.appdatasearch.DocumentResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GetDocumentsCall$Response
  implements SafeParcelable
{
  public static final GetDocumentsCallResponseCreator CREATOR = new GetDocumentsCallResponseCreator();
  /**
   * Null after the no-arg constructor; it is public, so the producer assigns it directly.
   */
  public DocumentResults documents;
  final int mVersionCode;
  public Status status;

  public GetDocumentsCall$Response()
  {
    this.mVersionCode = 1;
  }

  GetDocumentsCall$Response(int versionCode, Status status, DocumentResults documents)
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
    GetDocumentsCallResponseCreator.writeToParcel(this, out, flags);
  }
}
