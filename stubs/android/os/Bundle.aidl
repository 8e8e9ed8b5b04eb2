// Stand-in for the SDK's declaration of android.os.Bundle as a parcelable, which aidl needs in
// order to use Bundle in the interfaces here; Debian's aidl ships no framework declarations.
package android.os;

parcelable Bundle;
