// Stand-in for the Datazoom collector SDK's FluxDataType (the SDK is not served): only the key that
// com.dz.collector.android.v2.EventMessage reads. The key here is the constant's name in lower case.
package com.dz.collector.android.eventtypes;

import java.util.Locale;

public enum FluxDataType {
    ;

    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
