/*
 * Parcelable request naming a package, one corpus, an array of corpora and a QuerySpecification,
 * sent as one unit. Writing is delegated to the creator's static writeToParcel, and Android reads
 * instances back through CREATOR.
 */
package com.google.android.gms.search.queries;

import android.os.Parcel;

import com.google.android.gms.appdatasearch.QuerySpecification;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GetDocumentsCall$Request
  implements SafeParcelable
{
  public static final GetDocumentsCallRequestCreator CREATOR = new GetDocumentsCallRequestCreator();
  /**
   * Kept alongside corpusNames; nothing in this class makes either one win over the other.
   */
  public String corpusName;
  public String[] corpusNames;
  final int mVersionCode;
  public String packageName;
  public QuerySpecification querySpecification;

  /**
   * Leaves every payload field null; only mVersionCode is set.
   */
  public GetDocumentsCall$Request()
  {
    this.mVersionCode = 1;
  }

  /**
   * Parameter order differs from field declaration order, so callers must follow this list:
   * package, corpus, corpus array, spec.
   */
  GetDocumentsCall$Request(int versionCode, String packageName, String corpusName, String[] corpusNames, QuerySpecification querySpecification)
  {
    this.mVersionCode = versionCode;
    this.packageName = packageName;
    this.corpusName = corpusName;
    this.corpusNames = corpusNames;
    this.querySpecification = querySpecification;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    GetDocumentsCallRequestCreator.writeToParcel(this, out, flags);
  }
}
