/*
 * Parcelable request pairing an array of query strings with an array of PhraseAffinityCorpusSpec.
 * Writing is delegated to the creator's static writeToParcel, and Android rebuilds instances
 * through CREATOR.
 */
package com.google.android.gms.search.queries;

import android.os.Parcel;

import com.google.android.gms.appdatasearch.PhraseAffinityCorpusSpec;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class GetPhraseAffinityCall$Request
  implements SafeParcelable
{
  public static final GetPhraseAffinityCallRequestCreator CREATOR = new GetPhraseAffinityCallRequestCreator();
  /**
   * Both arrays are public and stay null until assigned; nothing here checks that they are
   * non-empty or that their lengths relate.
   */
  public PhraseAffinityCorpusSpec[] corpusSpecs;
  final int mVersionCode;
  public String[] queries;

  public GetPhraseAffinityCall$Request()
  {
    this.mVersionCode = 1;
  }

  /**
   * Stores both array references as given, without copies.
   */
  GetPhraseAffinityCall$Request(int versionCode, String[] queries, PhraseAffinityCorpusSpec[] corpusSpecs)
  {
    this.mVersionCode = versionCode;
    this.queries = queries;
    this.corpusSpecs = corpusSpecs;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    GetPhraseAffinityCallRequestCreator.writeToParcel(this, out, flags);
  }
}
