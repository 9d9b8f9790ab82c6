/*
 * Carries the server's epoch_millis value as read by Gson; the getter returns null when the field
 * was absent.
 */
package com.dz.collector.android.model;

public class ServerTimeOffsetModel {
        @com.google.gson.annotations.SerializedName("epoch_millis")
        @com.google.gson.annotations.Expose
        private Long epochMillis;
        public Long getEpochMillis() {
            return epochMillis;
        }
    }
