/*
 * Parcelable request made of a query string, a result window given by start and count, and a
 * GlobalSearchQuerySpecification. The creator's static writeToParcel writes it, and CREATOR lets
 * Android read it back.
 */
package com.google.android.gms.search.queries;

import android.os.Parcel;

import com.google.android.gms.appdatasearch.GlobalSearchQuerySpecification;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GlobalQueryCall$Request
  implements SafeParcelable
{
  public static final GlobalQueryCallRequestCreator CREATOR = new GlobalQueryCallRequestCreator();
  /**
   * Both window ints default to 0 under the no-arg constructor, so an unset request asks for zero
   * results from position 0.
   */
  public int count;
  final int mVersionCode;
  public String query;
  public GlobalSearchQuerySpecification specification;
  public int start;

  public GlobalQueryCall$Request()
  {
    this.mVersionCode = 1;
  }

  /**
   * Order is query, start, count, spec; start and count are both ints, so swapping them compiles
   * without error.
   */
  GlobalQueryCall$Request(int versionCode, String query, int start, int count, GlobalSearchQuerySpecification specification)
  {
    this.mVersionCode = versionCode;
    this.query = query;
    this.start = start;
    this.count = count;
    this.specification = specification;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    GlobalQueryCallRequestCreator.writeToParcel(this, out, flags);
  }
}
