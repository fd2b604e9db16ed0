/*
 * Holds the attributes of one element: its type, subtype, category, application, resource ID,
 * element ID and either a display name or a set of unique names. It is a mutable value object
 * whose fields are read and replaced through getters and setters. Both public constructors
 * delegate to a private one for the shared fields, then set either the name or the unique-name
 * set, leaving the other null.
 */
package com.adventnet.me.opmanager.service.tpiservice.rdb;

import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants;

import java.util.Set;

public class ITOMElement {
	/*
	 * elementUniqueName - Unique name of the element
	 */
	private RDBConstants.ITOMElementType elementType;
	private String subType;
	private RDBConstants.ElementCategory category;
	private RDBConstants.ITOMApplication applicationName;
	/**
	 * Stays -1 until setElementID is called, since no constructor assigns it.
	 */
	private long elementID = -1;
	String[] elementUniqueName;
	Set<String> elementUniqueNameSet;
	/**
	 * The -5 default never survives construction, because every public constructor chains through
	 * the private one, which assigns resourceID.
	 */
	long resourceID = -5;
	private String elementName;

	/**
	 * Shared initializer, kept private so that callers must supply either a name or a unique-name
	 * set.
	 */
	private ITOMElement(RDBConstants.ITOMElementType elementType, String subType, long resourceID,
			RDBConstants.ElementCategory category, RDBConstants.ITOMApplication applicationName) {
		this.elementType = elementType;
		this.subType = subType;
		this.resourceID = resourceID;
		this.category = category;
		this.applicationName = applicationName;

	}

	public ITOMElement(String elementName, RDBConstants.ITOMElementType elementType, String subType, long resourceID,
			RDBConstants.ElementCategory category, RDBConstants.ITOMApplication applicationName) {
		this(elementType, subType, resourceID, category, applicationName);
		this.elementName = elementName;
	}

	/**
	 * Keeps the caller's set reference; elementName and elementUniqueName stay null until their
	 * setters are called.
	 */
	public ITOMElement(Set<String> elementUniqueNameSet, RDBConstants.ITOMElementType elementType, String subType, long resourceID,
			RDBConstants.ElementCategory category, RDBConstants.ITOMApplication applicationName) {
		this(elementType, subType, resourceID, category, applicationName);
		this.elementUniqueNameSet = elementUniqueNameSet;
	}

	public long getResourceID(){
		return resourceID;
	}
	public void setResourceID(long resourceID){
		this.resourceID = resourceID;
	}
	public String getElementName() {
		return this.elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public RDBConstants.ITOMElementType getType() {
		return this.elementType;
	}

	public void setType(RDBConstants.ITOMElementType elementType) {
		this.elementType = elementType;
	}

	public String getSubType() {
		return this.subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public RDBConstants.ElementCategory getElementCategory() {
		return this.category;
	}

	public void setElementCategory(RDBConstants.ElementCategory category) {
		this.category = category;
	}

	public RDBConstants.ITOMApplication getApplicationName() {
		return this.applicationName;
	}

	public void setApplicationName(RDBConstants.ITOMApplication applicationName) {
		this.applicationName = applicationName;
	}

	public String[] getElementUniqueName() {
		return this.elementUniqueName;
	}

	/**
	 * This array and elementUniqueNameSet are separate fields, so setting one does not update the
	 * other.
	 */
	public void setElementUniqueName(String[] elementUniqueName) {
		this.elementUniqueName = elementUniqueName;
	}

	public long getElementID() {
		return this.elementID;
	}

	public void setElementID(long elementID) {
		this.elementID = elementID;
	}
}
