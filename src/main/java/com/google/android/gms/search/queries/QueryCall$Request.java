/*
 * Parcelable request combining a query string, a package name, target corpora, a start and count
 * window and a QuerySpecification. Writing is delegated to the creator's static writeToParcel, and
 * Android rebuilds instances through CREATOR.
 */
package com.google.android.gms.search.queries;

import android.os.Parcel;

import com.google.android.gms.appdatasearch.QuerySpecification;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class QueryCall$Request
  implements SafeParcelable
{
  public static final QueryCallRequestCreator CREATOR = new QueryCallRequestCreator();
  /**
   * Defaults to 0 under the no-arg constructor, as does start.
   */
  public int count;
  public String[] corpusNames;
  final int mVersionCode;
  public String packageName;
  public QuerySpecification querySpecification;
  public String query;
  public int start;

  public QueryCall$Request()
  {
    this.mVersionCode = 1;
  }

  /**
   * Arguments must follow this order, not the field order; start and count sit side by side as
   * ints, so passing (10, 0) yields start 10 and count 0 with no compile error.
   */
  QueryCall$Request(int versionCode, String query, String packageName, String[] corpusNames, int start, int count, QuerySpecification querySpecification)
  {
    this.mVersionCode = versionCode;
    this.query = query;
    this.packageName = packageName;
    this.corpusNames = corpusNames;
    this.start = start;
    this.count = count;
    this.querySpecification = querySpecification;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    QueryCallRequestCreator.writeToParcel(this, out, flags);
  }
}
