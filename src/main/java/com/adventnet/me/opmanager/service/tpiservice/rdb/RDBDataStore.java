/*
 * Keeps one shared copy of the lookup IDs for the whole process. load replaces each forward map
 * with a fresh read through RDBDao, then derives the application reverse map from the forward one,
 * so getApplicationID and getApplicationName answer in both directions from one read. Until load
 * runs, every map is empty and every getter gives null.
 */
package com.adventnet.me.opmanager.service.tpiservice.rdb;

import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ElementCategory;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMElementType;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMRelationshipType;
import com.adventnet.me.opmanager.service.tpiservice.dao.RDBDao;
import com.adventnet.me.opmanager.service.tpiservice.service.RDBService;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches the IDs of the lookup tables: element types, categories, applications and relationship
 * types. RDBService loads it when it is set up. A name with no row gives null.
 */
public class RDBDataStore {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static RDBDataStore handle = null;

    private Map<ITOMElementType, Long> elementTypeVsTypeID = new HashMap<>();
    private Map<ElementCategory, Long> categoryVsCategoryID = new HashMap<>();
    private Map<ITOMApplication, Long> applicationVsApplicationID = new HashMap<>();
    private Map<Long, ITOMApplication> applicationIDVsApplication = new HashMap<>();
    private Map<ITOMRelationshipType, Long> relationshipTypeVsTypeID = new HashMap<>();

    public static RDBDataStore getInstance() {
        // The lock is taken only while no instance exists. The second null check inside it stops
        // two threads that arrive at the same moment from each creating an instance.
        if (handle == null) {
            synchronized (RDBDataStore.class) {
                handle = (handle == null) ? new RDBDataStore() : handle;
            }
        }
        return handle;
    }

    /**
     * Replaces each map rather than merging into it, so a name dropped from its table also
     * disappears from the cache on the next load.
     */
    public void load(RDBService service) {
        RDBDao dao = RDBDao.getInstance();
        elementTypeVsTypeID = dao.getElementTypeVsTypeID(service);
        categoryVsCategoryID = dao.getCategoryNameVsCategoryID(service);
        applicationVsApplicationID = dao.getApplicationNamevsApplicationID(service);
        // Built fresh after the forward map is read, so application IDs from an earlier load do
        // not linger.
        applicationIDVsApplication = new HashMap<>();
        applicationVsApplicationID.forEach((application, applicationID) -> applicationIDVsApplication.put(applicationID, application));
        relationshipTypeVsTypeID = dao.getRelationTypeVsRelationTypeID(service);
    }

    public Long getRdbElementTypeId(ITOMElementType elementType) {
        return elementTypeVsTypeID.get(elementType);
    }

    /**
     * Answers from the category map.
     */
    public Long getRdbElementIdentifier(ElementCategory category) {
        return categoryVsCategoryID.get(category);
    }

    public Long getApplicationID(ITOMApplication application) {
        return applicationVsApplicationID.get(application);
    }

    /**
     * The reverse of getApplicationID; an ID not seen by the last load gives null.
     */
    public ITOMApplication getApplicationName(Long applicationID) {
        return applicationIDVsApplication.get(applicationID);
    }

    public Long getRelationshipTypeId(ITOMRelationshipType relationshipType) {
        return relationshipTypeVsTypeID.get(relationshipType);
    }
}
