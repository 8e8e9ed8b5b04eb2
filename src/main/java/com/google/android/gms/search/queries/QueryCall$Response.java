/*
 * Wraps a Status and a SearchResults so both cross a Parcel together; the creator's static
 * writeToParcel writes them, and CREATOR lets Android read them back.
 */
package com.google.android.gms.search.queries;

import android.os.Parcel;

import com.google.android.gms.appdatasearch.SearchResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class QueryCall$Response
  implements SafeParcelable
{
  public static final QueryCallResponseCreator CREATOR = new QueryCallResponseCreator();
  /**
   * Null after the no-arg constructor; assign it along with status.
   */
  public SearchResults documents;
  final int mVersionCode;
  public Status status;

  public QueryCall$Response()
  {
    this.mVersionCode = 1;
  }

  QueryCall$Response(int versionCode, Status status, SearchResults documents)
  {
    this.mVersionCode = versionCode;
    this.status = status;
    this.documents = documents;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    QueryCallResponseCreator.writeToParcel(this, out, flags);
  }
}
