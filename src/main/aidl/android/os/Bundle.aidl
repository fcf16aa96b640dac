// Declares the platform's android.os.Bundle for the app's AIDL interfaces (Debian's aidl has no framework imports).
package android.os;

parcelable Bundle;
