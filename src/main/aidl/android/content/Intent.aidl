// Declares the framework class android.content.Intent as parcelable for the app's AIDL interfaces.
package android.content;

parcelable Intent;
