// Stand-in for the Megvii scene SDK's base type table (com.ixlalor.sencerecognizedsdk.MGSCTypes),
// which does not ship with the app. The app's own table, OPMGSCTypes, extends it and declares every
// id, label and confidence the app reads, so the base holds nothing the app uses.
package com.ixlalor.sencerecognizedsdk;

/**
 * Base of the scene SDK's region type tables.
 */
public class MGSCTypes {
}
