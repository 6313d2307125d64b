/*
 * Data holders for a virtual beacon event, mapped to and from JSON by fastjson. The outer class
 * carries envelope fields and nests VBeaconData under the JSON key "message"; VBeaconData in turn
 * nests a BeaconPosition under "point". Every field is a boxed type or String, so an absent JSON
 * value stays null rather than becoming zero or false. Each toString prints every field of its
 * class, and the outer one includes the nested ones.
 */
package com.dranotia.android;

import com.alibaba.fastjson.annotation.JSONField;

class MistVirtualBeaconInternal {

    //Nested-JSON
    @JSONField(name = "message")
    private VBeaconData VBeaconData;
    /**
     * Envelope fields; this origin is a String, while the nested VBeaconData origin is a Long.
     */
    private String timestamp;
    private String origin;
    private Long level;
    private String type;
    private String recipient;
    /**
     * Typed as Object, so it can hold whatever JSON value the parser produces for this key without
     * a fixed type.
     */
    private Object recipientID;


    /**
     * The getter is named after the field, while the setter is named setMessage after the JSON key
     * set on the field.
     */
    public VBeaconData getVBeaconData() {
        return VBeaconData;
    }

    public void setMessage(VBeaconData VBeaconData) {
        this.VBeaconData = VBeaconData;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Long getLevel() {
        return level;
    }

    public void setLevel(Long level) {
        this.level = level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public Object getRecipientID() {
        return recipientID;
    }

    public void setRecipientID(Object recipientID) {
        this.recipientID = recipientID;
    }


    public static class VBeaconData {
        /**
         * The name field is read from and written to the JSON key "extra", not "name".
         */
        @JSONField(name = "extra")
        private String name;
        private String userID;
        private String clientType;
        /**
         * Accessors keep the "is" prefix as getIsRandom and setIsRandom, and the value may be
         * null.
         */
        private Boolean isRandom;
        private String orgID;
        private String siteID;
        private String mapID;
        private String vbID;
        private String vbUUID;
        /**
         * Major and minor are Long, so values above the int range still fit.
         */
        private Long vbMajor;
        private Long vbMinor;
        private String proximity;
        private Double distance;
        private Double rssi;
        /**
         * Mapped to the JSON key "point"; its accessors are named getPosition and
         * setBeaconPosition rather than after the field.
         */
        @JSONField(name = "point")
        private BeaconPosition beaconPosition;
        private String timestamp;
        private Long orientation;
        private String direction;
        private Long timeEpoch;
        private String timezone;
        private Long tzoffset;
        /**
         * Long here, unlike the outer class's String origin, so the two levels carry this value in
         * different types.
         */
        private Long origin;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUserID() {
            return userID;
        }

        public void setUserID(String userID) {
            this.userID = userID;
        }

        public String getClientType() {
            return clientType;
        }

        public void setClientType(String clientType) {
            this.clientType = clientType;
        }

        public Boolean getIsRandom() {
            return isRandom;
        }

        public void setIsRandom(Boolean random) {
            isRandom = random;
        }

        public String getOrgID() {
            return orgID;
        }

        public void setOrgID(String orgID) {
            this.orgID = orgID;
        }

        public String getSiteID() {
            return siteID;
        }

        public void setSiteID(String siteID) {
            this.siteID = siteID;
        }

        public String getMapID() {
            return mapID;
        }

        public void setMapID(String mapID) {
            this.mapID = mapID;
        }

        public String getVbID() {
            return vbID;
        }

        public void setVbID(String vbID) {
            this.vbID = vbID;
        }

        public String getVbUUID() {
            return vbUUID;
        }

        public void setVbUUID(String vbUUID) {
            this.vbUUID = vbUUID;
        }

        public Long getVbMajor() {
            return vbMajor;
        }

        public void setVbMajor(Long vbMajor) {
            this.vbMajor = vbMajor;
        }

        public Long getVbMinor() {
            return vbMinor;
        }

        public void setVbMinor(Long vbMinor) {
            this.vbMinor = vbMinor;
        }

        public String getProximity() {
            return proximity;
        }

        public void setProximity(String proximity) {
            this.proximity = proximity;
        }

        public Double getDistance() {
            return distance;
        }

        public void setDistance(Double distance) {
            this.distance = distance;
        }

        public Double getRssi() {
            return rssi;
        }

        public void setRssi(Double rssi) {
            this.rssi = rssi;
        }

        public BeaconPosition getPosition() {
            return beaconPosition;
        }

        public void setBeaconPosition(BeaconPosition beaconPosition) {
            this.beaconPosition = beaconPosition;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public Long getOrientation() {
            return orientation;
        }

        public void setOrientation(Long orientation) {
            this.orientation = orientation;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public Long getTimeEpoch() {
            return timeEpoch;
        }

        public void setTimeEpoch(Long timeEpoch) {
            this.timeEpoch = timeEpoch;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public Long getTzoffset() {
            return tzoffset;
        }

        public void setTzoffset(Long tzoffset) {
            this.tzoffset = tzoffset;
        }

        public Long getOrigin() {
            return origin;
        }

        public void setOrigin(Long origin) {
            this.origin = origin;
        }

        @Override
        public String toString() {
            // Labels itself "AdditionalInfo" and prints the extra value under "name"; a null
            // nested position prints as "null".
            return "AdditionalInfo{" +
                    "name='" + name + '\'' +
                    ", userID='" + userID + '\'' +
                    ", clientType='" + clientType + '\'' +
                    ", isRandom=" + isRandom +
                    ", orgID='" + orgID + '\'' +
                    ", siteID='" + siteID + '\'' +
                    ", mapID='" + mapID + '\'' +
                    ", vbID='" + vbID + '\'' +
                    ", vbUUID='" + vbUUID + '\'' +
                    ", vbMajor=" + vbMajor +
                    ", vbMinor=" + vbMinor +
                    ", proximity='" + proximity + '\'' +
                    ", distance=" + distance +
                    ", rssi=" + rssi +
                    ", BeaconPosition=" + beaconPosition +
                    ", timestamp='" + timestamp + '\'' +
                    ", orientation=" + orientation +
                    ", direction='" + direction + '\'' +
                    ", timeEpoch=" + timeEpoch +
                    ", timezone='" + timezone + '\'' +
                    ", tzoffset=" + tzoffset +
                    ", origin=" + origin +
                    '}';
        }
    }

    /**
     * Coordinates as nullable Doubles; no unit or range is checked here.
     */
    public static class BeaconPosition {
        private Double x;
        private Double y;
        private Double z;

        public Double getX() {
            return x;
        }

        public void setX(Double x) {
            this.x = x;
        }

        public Double getY() {
            return y;
        }

        public void setY(Double y) {
            this.y = y;
        }

        public Double getZ() {
            return z;
        }

        public void setZ(Double z) {
            this.z = z;
        }

        @Override
        public String toString() {
            // Null coordinates print as "null", as Java string concatenation does.
            return "BeaconPosition{" +
                    "x=" + x +
                    ", y=" + y +
                    ", z=" + z +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Includes the nested VBeaconData text under the label "AdditionalInfo", so one call dumps
        // all three levels.
        return "MistVirtualBeacon{" +
                "AdditionalInfo=" + VBeaconData +
                ", timestamp='" + timestamp + '\'' +
                ", origin='" + origin + '\'' +
                ", level=" + level +
                ", type='" + type + '\'' +
                ", recipient='" + recipient + '\'' +
                ", recipientID=" + recipientID +
                '}';
    }


}
