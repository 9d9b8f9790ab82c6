package com.dz.collector.android.model;

public class ServerTimeOffsetModel {
        @mi.c_2("epoch_millis")
        @mi.a_2
        private Long epochMillis;
        /**
         * Boxed, so this is null when no value was set; unboxing it without a null check throws
         * NullPointerException.
         */
        public Long getEpochMillis() {
            return epochMillis;
        }
    }
