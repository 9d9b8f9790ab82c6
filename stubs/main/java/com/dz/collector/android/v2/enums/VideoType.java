// Stand-in for the Datazoom collector SDK's VideoType (the SDK is not served): EventMessage only holds,
// compares and hashes a value of this type.
package com.dz.collector.android.v2.enums;

public enum VideoType {
}
