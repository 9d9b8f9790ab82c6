/*
 * Builds one analytics event payload as named sections, each a concurrent string-to-object map
 * that Gson serializes under the name in its SerializedName annotation. Callers fill sections
 * through setMetadata, which routes each MetadataType to the section its switch picks; setMetric,
 * which writes into the nested EventV2 metrics; and putJsonArray or putAll, which merge caller
 * values into the custom section. Those writers are synchronized on the instance, but the getters
 * hand out the live maps, so writes made through a getter rely only on the map's own concurrency.
 * Status flags and the sequence value sit beside the sections, and equals and hashCode cover every
 * field.
 */
package com.dz.collector.android.v2;

import com.dz.collector.android.eventtypes.FluxDataType;
import com.dz.collector.android.eventtypes.MetadataType;
import com.dz.collector.android.v2.enums.VideoType;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMessage {

    /**
     * These flags and videoType carry no JSON name annotation; ready and active have setters in
     * this class, and all four are compared in equals.
     */
    private boolean ready;
    private boolean active;
    private boolean finished;
    private VideoType videoType;
    public boolean isActive() {
        return active;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }



    /**
     * The four top-level string fields set here are declared further down with their snake_case
     * JSON names.
     */
    public void setConfigurationId(String configurationId) {
        this.configurationId = configurationId;
    }

    public void setConnectorList(String connectorList) {
        this.connectorList = connectorList;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }




    /**
     * Merges every key of every object in the array into the custom section. A later object
     * overwrites an earlier one on a shared key, so [{"a":1},{"a":2,"b":3}] leaves a=2 and b=3. A
     * null array is ignored, and existing custom keys not named in the array are kept.
     */
    public synchronized void putJsonArray(JSONArray custom) {
        if (custom == null)
            return;
        for (int i = 0; i < custom.length(); i++) {
            // An element that is not a JSON object makes getJSONObject throw, and the empty catch
            // skips only that element, so the rest of the array is still merged.
            try {
                JSONObject obj = custom.getJSONObject(i);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // JSON null comes back as JSONObject.NULL, which is a non-null object, so the
                    // ConcurrentHashMap put does not reject it.
                    Object value = obj.get(key);
                    getCustom().put(key, value);
                }
            } catch (JSONException e) {
            }
        }
    }
    /**
     * Copies each entry into custom and overwrites equal keys; null input is a no-op. A
     * ConcurrentHashMap source cannot hold null keys or values, so these puts cannot fail on null.
     */
    public synchronized void putAll(ConcurrentHashMap<String, Object> customValues) {

        if (customValues != null) {
            for (Map.Entry<String, Object> item : customValues.entrySet()) {
                String key = item.getKey();
                Object value = item.getValue();
                getCustom().put(key, value);
            }
        }
    }


    /**
     * Section maps start empty instead of null, so the getters, setMetadata and the merge methods
     * can write without null checks, and an untouched section serializes as an empty JSON object.
     */
    @com.google.gson.annotations.SerializedName("user_details")
    private ConcurrentHashMap<String, Object> userDetails = new ConcurrentHashMap<String, Object>();

    @com.google.gson.annotations.SerializedName("configuration_id")
    private String configurationId;

    @com.google.gson.annotations.SerializedName("connector_list")
    private String connectorList;

    @com.google.gson.annotations.SerializedName("customer_code")
    private String customerCode;

    @com.google.gson.annotations.SerializedName("device")
    private ConcurrentHashMap<String, Object> device = new ConcurrentHashMap<String, Object>();

    @com.google.gson.annotations.SerializedName("geo_location")
    private ConcurrentHashMap<String, Object> geoLocation = new ConcurrentHashMap<String, Object>();


    @com.google.gson.annotations.SerializedName("network")
    private ConcurrentHashMap<String, Object> network = new ConcurrentHashMap<String, Object>();


    @com.google.gson.annotations.SerializedName("video")
    private ConcurrentHashMap<String, Object> video = new ConcurrentHashMap<String, Object>();

    @com.google.gson.annotations.SerializedName("ad")
    private ConcurrentHashMap<String, Object> ad = new ConcurrentHashMap<String, Object>();

    @com.google.gson.annotations.SerializedName("page")
    private ConcurrentHashMap<String, Object> page = new ConcurrentHashMap<String, Object>();

    @com.google.gson.annotations.SerializedName("event_id")
    private String eventId;

    @com.google.gson.annotations.SerializedName("ops_metadata")
    private ConcurrentHashMap<String, Object> ops_metadata = new ConcurrentHashMap<String, Object>();

    @com.google.gson.annotations.SerializedName("cdn")
    private ConcurrentHashMap<String, Object> cdn = new ConcurrentHashMap<String, Object>();

    @com.google.gson.annotations.SerializedName("player")
    private ConcurrentHashMap<String, Object> player = new ConcurrentHashMap<String, Object>();

    @com.google.gson.annotations.SerializedName("custom")
    private ConcurrentHashMap<String, Object> custom = new ConcurrentHashMap<String, Object>();

    @com.google.gson.annotations.SerializedName("cmcd")
    private ConcurrentHashMap<String, Object> cmcd = new ConcurrentHashMap<String, Object>();

    /**
     * Nested event object: setMetric fills its metrics map, and setMetadata puts event-level
     * values such as error, seek and startup fields into its attributes.
     */
    @com.google.gson.annotations.SerializedName("event")
    private EventV2 eventV2 = new EventV2();

    /**
     * Starts at 0 and is added to hashCode as is.
     */
    private int sequence =0;



    // Routes each metadata value into its section of the payload; types not listed go to the player section.
    public synchronized void setMetadata(MetadataType type, Object value) {
        // A null value is dropped before routing, which also keeps the ConcurrentHashMap put below
        // from throwing on it. A null type with a non-null value throws NullPointerException at
        // type.getKey().
        if (value == null) {
            return;
        }
        // Player is the fallback section: a type with no case keeps this map. CASTING reaches the
        // same map through its own case.
        ConcurrentHashMap<String, Object> parentMap = this.player;
        // The key never depends on the branch, because every case assigns type.getKey() again, so
        // only the target map varies. For example, LATITUDE lands in geoLocation and ERROR_CODE in
        // the EventV2 attributes, both under their own keys.
        String metricKey = type.getKey();
        switch (type) {
            case METADATA_TYPE:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case ERROR_MSG:
                // Error message and code go into the event attributes, so they serialize inside
                // the nested event object rather than in a top-level section.
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
            case ERROR_CODE:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
            case DZ_SDK_VERSION:
                // SDK version and site domain go to page, as does EVENT_COUNT further down.
                parentMap = getPage();
                metricKey = type.getKey();
                break;
            case SITE_DOMAIN:
                parentMap = getPage();
                metricKey = type.getKey();
                break;
            case AD_TIME_OFFSET:
                parentMap = getAd();
                metricKey = type.getKey();
                break;
            case ASSET_ID:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case DURATION:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case USER_AGENT:
                // User agent, client IP, VIEW_ID and most session values go to user_details;
                // AD_SESSION_ID is the exception and goes to ad.
                parentMap = getUserDetails();
                metricKey = type.getKey();
                break;
            case OS_VERSION:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case CLIENT_IP:
                parentMap = getUserDetails();
                metricKey = type.getKey();
                break;
            case LATITUDE:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case LONGITUDE:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case ORIENTATION:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case ASN:
                parentMap = getNetwork();
                metricKey = type.getKey();
                break;
            case DEVICE_ID:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case DEVICE_TYPE:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case OS:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case ISP:
                parentMap = getNetwork();
                metricKey = type.getKey();
                break;
            case ASN_ORGANIZATION:
                parentMap = getNetwork();
                metricKey = type.getKey();
                break;
            case OS_NAME:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case ADVERTISING_ID:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case TITLE:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case CASTING:
                parentMap = getPlayer();
                metricKey = type.getKey();
                break;
            case AD_TRACKING_OPT_OUT:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case APP_SESSION_ID:
                parentMap = getUserDetails();
                metricKey = type.getKey();
                break;
            case DEVICE_MFG:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case APP_SESSION_START_TS_MS:
                parentMap = getUserDetails();
                metricKey = type.getKey();
                break;
            case CONNECTION_TYPE:
                parentMap = getNetwork();
                metricKey = type.getKey();
                break;
            case VIEW_ID:
                parentMap = getUserDetails();
                metricKey = type.getKey();
                break;
            case FRAME_RATE:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case CONTENT_SESSION_ID:
                parentMap = getUserDetails();
                metricKey = type.getKey();
                break;
            case PLAYER_HEIGHT:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case PLAYER_WIDTH:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case DEVICE_NAME:
                parentMap = getDevice();
                metricKey = type.getKey();
                break;
            case SOURCE:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case SERVER_TS_MILLIS_OFFSET:
                // SERVER_TS_MILLIS_OFFSET is the only type this switch routes into ops_metadata.
                parentMap = getOpsMetadata();
                metricKey = type.getKey();
                break;
            case SESSION_START_TIMESTAMP:
                parentMap = getUserDetails();
                metricKey = type.getKey();
                break;
            case MOBILE_CONNECTION:
                parentMap = getNetwork();
                metricKey = type.getKey();
                break;
            case COUNTRY_CODE:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case DOWNLOADED:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case SID:
                // SID and REQUEST_ID are the only types routed into cmcd, and CDN is the only one
                // routed into cdn.
                parentMap = getCmcd();
                metricKey = type.getKey();
                break;
            case REQUEST_ID:
                parentMap = getCmcd();
                metricKey = type.getKey();
                break;
            case CDN:
                parentMap = getCdn();
                metricKey = type.getKey();
                break;
            case SESSION_ID:
                parentMap = getUserDetails();
                metricKey = type.getKey();
                break;
            case VIDEO_TYPE:
                parentMap = getVideo();
                metricKey = type.getKey();
                break;
            case TIMEZONE_NAME:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case REGION:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case HEARTBEAT_COUNT:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;

            // The three cases fall through to one shared body that writes into the event
            // attributes.
            case ABS_SHIFT:
            case TO_MILLIS:
            case FROM_MILLIS:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
            case CONTINENT:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case TIMEZONE_OFFSET:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;

            case MILESTONE_PERCENT:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;

            case AD_ID:
                parentMap = getAd();
                metricKey = type.getKey();
                break;
            case AD_BREAK_ID:
                parentMap = getAd();
                metricKey = type.getKey();
                break;
            case AD_POSITION:
                parentMap = getAd();
                metricKey = type.getKey();
                break;
            case ADVERTISER_NAME:
                parentMap = getAd();
                metricKey = type.getKey();
                break;
            case AD_SYSTEM:
                parentMap = getAd();
                metricKey = type.getKey();
                break;
            case AD_CLICK_URL:
                parentMap = getAd();
                metricKey = type.getKey();
                break;
            case AD_DURATION_SEC:
                parentMap = getAd();
                metricKey = type.getKey();
                break;
            case AD_SESSION_ID:
                parentMap = getAd();
                metricKey = type.getKey();
                break;

            case SKIP_TIME_OFFSET_SEC:
                parentMap = getAd();
                metricKey = type.getKey();
                break;

            case WRAPPER_SYSTEMS:
                parentMap = getAd();
                metricKey = type.getKey();
                break;

            case WRAPPER_ID:
                parentMap = getAd();
                metricKey = type.getKey();
                break;

            case WRAPPER_CREATIVE_IDS:
                parentMap = getAd();
                metricKey = type.getKey();
                break;
            case COUNTRY:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case STARTUP_DURATION_TOTAL_MS:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
            case STARTUP_DURATION_CONTENT_MS:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
            case POSTAL_CODE:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case CITY:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case CONTINENT_CODE:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case REGION_CODE:
                parentMap = getGeoLocation();
                metricKey = type.getKey();
                break;
            case EVENT_COUNT:
                // EVENT_COUNT is stored in page, not in the event attributes or metrics.
                parentMap = getPage();
                metricKey = type.getKey();
                break;

            case SEEK_START_POINT:
                // Seek points, qualified view seconds and both startup durations are attributes of
                // the nested event.
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
            case SEEK_END_POINT:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
            case QUALIFED_VIEW_SEC:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
            case CONTENT_STARTUP_DURATION:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
            case TOTAL_STARTUP_DURATION:
                parentMap = getEventV2().getAttributes();
                metricKey = type.getKey();
                break;
        }

        // put replaces any earlier value under the same key, so repeated calls for one type keep
        // only the newest value. It throws NullPointerException if getKey returned null.
        parentMap.put(metricKey, value);
    }

    /**
     * Every FluxDataType goes straight to the EventV2 metrics under its key, with no routing. Null
     * values are skipped as in setMetadata, and a repeated key is overwritten.
     */
    public synchronized void setMetric(FluxDataType type, Object value) {
        if (value == null) {
            return;
        }
        getEventV2().getMetrics().put(type.getKey(), value);
    }

    /**
     * equals calls this on the other object, so a subclass that overrides it can refuse to equal a
     * plain EventMessage.
     */
    protected boolean canEqual(Object other) {
        return other instanceof EventMessage;
    }

    /**
     * These getters return the section maps themselves, so writes through them change this message
     * directly and are not covered by the lock the synchronized writers take.
     */
    public ConcurrentHashMap<String, Object> getAd() {
        return ad;
    }

    public ConcurrentHashMap<String, Object> getCdn() {
        return cdn;
    }

    public ConcurrentHashMap<String, Object> getCmcd() {
        return cmcd;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public String getConnectorList() {
        return connectorList;
    }

    public ConcurrentHashMap<String, Object> getCustom() {
        return custom;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public ConcurrentHashMap<String, Object> getDevice() {
        return device;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Returns the live nested event; setTimestamp and setType on it change this message.
     */
    public EventV2 getEventV2() {
        return eventV2;
    }

    public ConcurrentHashMap<String, Object> getGeoLocation() {
        return geoLocation;
    }

    public ConcurrentHashMap<String, Object> getNetwork() {
        return network;
    }

    public ConcurrentHashMap<String, Object> getOpsMetadata() {
        return ops_metadata;
    }

    public ConcurrentHashMap<String, Object> getPage() {
        return page;
    }

    public ConcurrentHashMap<String, Object> getPlayer() {
        return player;
    }

    public int getSequence() {
        return sequence;
    }

    public ConcurrentHashMap<String, Object> getUserDetails() {
        return userDetails;
    }

    public ConcurrentHashMap<String, Object> getVideo() {
        return video;
    }

    public VideoType getVideoType() {
        return videoType;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Value equality: the flags, sequence, the four id strings, every section map by content, the
     * nested EventV2 and videoType must all match. They are checked in that order, and the first
     * mismatch returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EventMessage)) {
            return false;
        }
        EventMessage other = (EventMessage) o;
        // Asking the other side's canEqual keeps equals symmetric when a subclass narrows
        // canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        if (isReady() != other.isReady()) {
            return false;
        }
        if (isActive() != other.isActive()) {
            return false;
        }
        if (isFinished() != other.isFinished()) {
            return false;
        }
        if (getSequence() != other.getSequence()) {
            return false;
        }
        if (!fieldEquals(getCustomerCode(), other.getCustomerCode())) {
            return false;
        }
        if (!fieldEquals(getConfigurationId(), other.getConfigurationId())) {
            return false;
        }
        if (!fieldEquals(getEventId(), other.getEventId())) {
            return false;
        }
        if (!fieldEquals(getConnectorList(), other.getConnectorList())) {
            return false;
        }
        // Map equality compares entries and ignores insertion order, so sections filled in a
        // different order can still be equal.
        if (!fieldEquals(getUserDetails(), other.getUserDetails())) {
            return false;
        }
        if (!fieldEquals(getDevice(), other.getDevice())) {
            return false;
        }
        if (!fieldEquals(getGeoLocation(), other.getGeoLocation())) {
            return false;
        }
        if (!fieldEquals(getNetwork(), other.getNetwork())) {
            return false;
        }
        if (!fieldEquals(getVideo(), other.getVideo())) {
            return false;
        }
        if (!fieldEquals(getAd(), other.getAd())) {
            return false;
        }
        if (!fieldEquals(getPage(), other.getPage())) {
            return false;
        }
        if (!fieldEquals(getOpsMetadata(), other.getOpsMetadata())) {
            return false;
        }
        if (!fieldEquals(getCdn(), other.getCdn())) {
            return false;
        }
        if (!fieldEquals(getPlayer(), other.getPlayer())) {
            return false;
        }
        if (!fieldEquals(getCustom(), other.getCustom())) {
            return false;
        }
        if (!fieldEquals(getCmcd(), other.getCmcd())) {
            return false;
        }
        // Delegates to EventV2.equals, which compares its timestamp, type, metrics and attributes.
        if (!fieldEquals(getEventV2(), other.getEventV2())) {
            return false;
        }
        if (!fieldEquals(getVideoType(), other.getVideoType())) {
            return false;
        }
        return true;
    }

    /**
     * Two nulls are equal; a null and a non-null never are.
     */
    private static boolean fieldEquals(Object mine, Object theirs) {
        return mine == null ? theirs == null : mine.equals(theirs);
    }

    /**
     * A null field contributes the constant 43 instead of a hashCode call.
     */
    private static int fieldHash(Object value) {
        return value == null ? 43 : value.hashCode();
    }

    /**
     * Combines fields in the same order as equals: the running result is multiplied by 59 and each
     * field's share is added, so equal messages get equal hashes. Booleans add 79 for true and 97
     * for false, so a ready message starts at 1*59+79 = 138 and a non-ready one at 1*59+97 = 156.
     * Int overflow wraps silently. The maps are hashed by content, so any write changes the hash,
     * and an instance must not be altered while it is a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = result * 59 + (isReady() ? 79 : 97);
        result = result * 59 + (isActive() ? 79 : 97);
        result = result * 59 + (isFinished() ? 79 : 97);
        result = result * 59 + getSequence();
        result = result * 59 + fieldHash(getCustomerCode());
        result = result * 59 + fieldHash(getConfigurationId());
        result = result * 59 + fieldHash(getEventId());
        result = result * 59 + fieldHash(getConnectorList());
        result = result * 59 + fieldHash(getUserDetails());
        result = result * 59 + fieldHash(getDevice());
        result = result * 59 + fieldHash(getGeoLocation());
        result = result * 59 + fieldHash(getNetwork());
        result = result * 59 + fieldHash(getVideo());
        result = result * 59 + fieldHash(getAd());
        result = result * 59 + fieldHash(getPage());
        result = result * 59 + fieldHash(getOpsMetadata());
        result = result * 59 + fieldHash(getCdn());
        result = result * 59 + fieldHash(getPlayer());
        result = result * 59 + fieldHash(getCustom());
        result = result * 59 + fieldHash(getCmcd());
        result = result * 59 + fieldHash(getEventV2());
        result = result * 59 + fieldHash(getVideoType());
        return result;
    }

    @Override
    public String toString() {
        // Returns an empty string, so logging or concatenating a message shows none of its
        // content; read it through the getters instead.
        return "";
    }

}
