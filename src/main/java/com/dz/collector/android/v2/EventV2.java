/*
 * Holds the event part of a payload: a type string, a boxed timestamp and two concurrent maps,
 * metrics and attributes, which Gson serializes under the annotated names. EventMessage writes
 * metric values into metrics through setMetric and event-level metadata into attributes through
 * setMetadata. Equality, hashing and the string form all cover the same four fields.
 */
package com.dz.collector.android.v2;

import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.annotations.SerializedName;

public class EventV2 {

    @SerializedName("type")
    private String type;

    /**
     * Boxed, so it stays null until setTimestamp gives it a value; equals and hashCode treat null
     * as a value of its own.
     */
    @SerializedName("timestamp")
    private Long timestamp;

    /**
     * Created empty so EventMessage can put into it at once; as a ConcurrentHashMap it rejects
     * null keys and values.
     */
    @SerializedName("metrics")
    private ConcurrentHashMap<String, Object> metrics = new ConcurrentHashMap<String, Object>();

    @SerializedName("attributes")
    private ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    /**
     * equals calls this on the other object, so a subclass can decline equality with a plain
     * EventV2.
     */
    protected boolean canEqual(Object other) {
        return other instanceof EventV2;
    }

    public ConcurrentHashMap<String, Object> getAttributes() {
        return attributes;
    }

    public ConcurrentHashMap<String, Object> getMetrics() {
        return metrics;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EventV2)) {
            return false;
        }
        EventV2 other = (EventV2) o;
        if (!other.canEqual(this)) {
            return false;
        }
        Long timestamp = getTimestamp();
        Long otherTimestamp = other.getTimestamp();
        // Equal when both timestamps are null, or when both are non-null and Long.equals agrees.
        if (timestamp == null ? otherTimestamp != null : !timestamp.equals(otherTimestamp)) {
            return false;
        }
        String type = getType();
        String otherType = other.getType();
        if (type == null ? otherType != null : !type.equals(otherType)) {
            return false;
        }
        ConcurrentHashMap<String, Object> metrics = getMetrics();
        ConcurrentHashMap<String, Object> otherMetrics = other.getMetrics();
        if (metrics == null ? otherMetrics != null : !metrics.equals(otherMetrics)) {
            return false;
        }
        ConcurrentHashMap<String, Object> attributes = getAttributes();
        ConcurrentHashMap<String, Object> otherAttributes = other.getAttributes();
        if (attributes == null ? otherAttributes != null : !attributes.equals(otherAttributes)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Long timestamp = getTimestamp();
        // Uses the same 59-multiplier scheme as EventMessage with the first step folded in: 59 + h
        // equals 1*59 + h, so a null timestamp gives 43 + 59 = 102.
        int result = (timestamp == null ? 43 : timestamp.hashCode()) + 59;
        String type = getType();
        result = result * 59 + (type == null ? 43 : type.hashCode());
        ConcurrentHashMap<String, Object> metrics = getMetrics();
        result = result * 59 + (metrics == null ? 43 : metrics.hashCode());
        ConcurrentHashMap<String, Object> attributes = getAttributes();
        // The null test is written the other way round here, but a null map still adds 43, as the
        // other fields do.
        return result * 59 + (attributes != null ? attributes.hashCode() : 43);
    }

    @Override
    public String toString() {
        // Prints the maps through their own toString, so the output grows with the number of
        // entries.
        return "EventV2(type=" + getType() + ", timestamp=" + getTimestamp() + ", metrics=" + getMetrics() + ", attributes=" + getAttributes() + ")";
    }

}
