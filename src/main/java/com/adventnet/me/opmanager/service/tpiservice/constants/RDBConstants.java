package com.adventnet.me.opmanager.service.tpiservice.constants;

/**
 * The names stored in the relationship database's lookup tables. Each constant has one seed row in
 * rdb-schema.sql under its own name.
 */
public class RDBConstants {

    public enum ITOMApplication { OPM, APM }

    public enum ITOMElementType { DEVICE, APM_MONITORS }

    public enum ElementCategory { SERVER, APPLICATION }

    public enum UniqueIdentifier { IPADDRESS, NAME }

    public enum ITOMModule { LAYER2_MAP, APPLICATION_MAP }

    /**
     * Names hold no "_": RDBDao.getRelationshipTypeMapping joins TYPE and INVERSE_ID with "_". The
     * display name is the name of the matching relationship type on the service desk.
     */
    public enum ITOMRelationshipType {
        DEPENDSON("Depends on"), USEDBY("Used by"), CONNECTEDTO("Connected to");

        private final String displayName;

        ITOMRelationshipType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public static ITOMRelationshipType fromName(String name) {
            return valueOf(name);
        }
    }
}
