/*
 * Maps a successful server reply, as Gson reads it, into counts, status text and a per-event item
 * list; only the item list has a getter, and the other fields are reachable only through toString.
 */
package com.dz.collector.android.model;

import java.util.List;

public class SuccessfulServerResponse {

    /**
     * Null if the reply carried no items array.
     */
    private List<Items> items;

    /**
     * Flags, counts and status codes are kept as the strings Gson read, with no numeric parsing in
     * this class.
     */
    @com.google.gson.annotations.SerializedName("has_errors")
    private String hasErrors;

    @com.google.gson.annotations.SerializedName("item_count")
    private String itemCount;

    @com.google.gson.annotations.SerializedName("status_code")
    private String statusCode;

    private String message;

    private String status;

    public List<Items> getItems() {
        return items;
    }

    /**
     * Each item reports the outcome for one event; getEventId lets a caller match a result to the
     * event it sent.
     */
    public class Items {
        @com.google.gson.annotations.SerializedName("event_id")
        private String eventId;

        @com.google.gson.annotations.SerializedName("status_code")
        private String statusCode;

        private String error;

        private String status;

        public String getEventId() {
            return eventId;
        }

        @Override
        public String toString() {
            return "ClassPojo [event_id = " + eventId + ", status_code = " + statusCode + ", error = " + error + ", status = " + status + "]";
        }
    }

    @Override
    public String toString() {
        return "ClassPojo [has_errors = " + hasErrors + ", item_count = " + itemCount + ", status_code = " + statusCode + ", message = " + message + ", items = " + items + ", status = " + status + "]";
    }
}
