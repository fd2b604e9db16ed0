/*
 * Holds one typed relationship between two ITOMElement objects. The elements, type and
 * connectedVia label are fixed at construction, and the relationship ID is the only field that
 * changes after it. connectedVia may be null, as it is for the dependency relationships built
 * without a link name.
 */
package com.adventnet.me.opmanager.service.tpiservice.rdb;

import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants;

/**
 * A relationship of one type from a parent element to a child element.
 */
public class ITOMRelationship {
    private final ITOMElement parentElement;
    private final ITOMElement childElement;
    private final RDBConstants.ITOMRelationshipType relationshipType;
    /**
     * The link the relationship runs over, such as "eth0"; may be null.
     */
    private final String connectedVia;
    /**
     * Stays -1 until setRelationshipID assigns an ID.
     */
    private long relationshipID = -1;

    public ITOMRelationship(ITOMElement parentElement, ITOMElement childElement, RDBConstants.ITOMRelationshipType relationshipType, String connectedVia) {
        this.parentElement = parentElement;
        this.childElement = childElement;
        this.relationshipType = relationshipType;
        this.connectedVia = connectedVia;
    }

    public ITOMElement getParentElement() {
        return this.parentElement;
    }

    public ITOMElement getChildElement() {
        return this.childElement;
    }

    public RDBConstants.ITOMRelationshipType getRelationshipType() {
        return this.relationshipType;
    }

    public String getConnectedVia() {
        return this.connectedVia;
    }

    /**
     * Gives -1 until setRelationshipID is called, so callers can tell an unassigned relationship
     * apart.
     */
    public long getRelationshipID() {
        return this.relationshipID;
    }

    /**
     * Accepts any value and may overwrite an earlier ID. Setting the ID of an existing
     * relationship lets a new object refer to that same relationship.
     */
    public void setRelationshipID(long relationshipID) {
        this.relationshipID = relationshipID;
    }
}
