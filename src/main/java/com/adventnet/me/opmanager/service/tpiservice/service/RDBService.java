package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.dao.RDBDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.DBHandler;
import com.adventnet.me.opmanager.service.tpiservice.rdb.RDBDataStore;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The service of the relationship database. Setting it up loads RDBDataStore and the two caches
 * that RDBDao keeps in step with its writes.
 */
public class RDBService extends TPIService {

    /**
     * Relationships whose last module mapping was deleted. Their ITOM_RELATIONSHIPS rows stay, so
     * the next relationship sync can still delete them from each TPI.
     */
    public static Set<Long> relationshipsIDsToDelete = new HashSet<>();

    private final String integratedProduct;
    /**
     * "<source>_<destination>" to relationship ID.
     */
    private final Map<String, Long> relationshipVsRelationshipID;
    private final Map<Long, Set<Long>> relationshipIDVsModuleIDList;

    /**
     * integratedProduct names the product that holds the relationship database, such as
     * "OpManager". The database is no TPI, so this service has no TPI settings.
     */
    public RDBService(DBHandler dbHandler, String integratedProduct) {
        super(null, dbHandler);
        this.integratedProduct = integratedProduct;
        RDBDataStore.getInstance().load(this);
        this.relationshipVsRelationshipID = RDBDao.getInstance().getRelationshipVsRelationshipID(this);
        this.relationshipIDVsModuleIDList = RDBDao.getInstance().getRelIDVsModuleIDList(this);
    }

    public String getIntegratedProduct() {
        return this.integratedProduct;
    }

    public Map<String, Long> getRelationshipVsRelationshipID() {
        return this.relationshipVsRelationshipID;
    }

    public Map<Long, Set<Long>> getRelationshipIDVsModuleIDList() {
        return this.relationshipIDVsModuleIDList;
    }

    public void addOrUpdateRelVsRelIDCache(String relationship, long relationshipID) {
        relationshipVsRelationshipID.put(relationship, relationshipID);
    }

    public void addOrUpdateRelIDVsModuleIDListCache(long relationshipID, long moduleID) {
        relationshipIDVsModuleIDList.computeIfAbsent(relationshipID, k -> new HashSet<>()).add(moduleID);
    }

    /**
     * A relationship left with no module is dropped, as a reload from the table would drop it.
     */
    public void removeRelIDVsModuleIDListCache(long relationshipID, long moduleID) {
        Set<Long> moduleIDs = relationshipIDVsModuleIDList.get(relationshipID);
        if (moduleIDs != null && moduleIDs.remove(moduleID) && moduleIDs.isEmpty()) {
            relationshipIDVsModuleIDList.remove(relationshipID);
        }
    }
}
