/*
 * Reconciles the relationships stored in the RDB tables against those already recorded for each
 * integrated third-party product, then hands each product's add, update and delete sets to
 * TPIRelationshipTypesProcessor. processRDBvsTPIData is the entry point: it stores the service and
 * handler in static fields, loads the RDB relationship list, the per-product lists, the
 * relationship endpoint strings and the element-to-application tables once, then loops over the
 * integrated products. For each product it sets the static integratedProductID, reloads that
 * product's sync report, splits the relationships into add, update and delete maps, and for each
 * set resolves endpoint element IDs to CIIDs in the static elementIDvsCIID before calling the
 * types processor. The load methods must run before any conversion, since convertElementIDintoCIID
 * reads the maps they fill.
 */
package com.adventnet.me.opmanager.service.tpiservice.relationship.processor;

import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.RDBDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.RDBSchedulerInterface;
import com.adventnet.me.opmanager.service.tpiservice.rdb.RDBDataStore;
import com.adventnet.me.opmanager.service.tpiservice.service.RDBService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instance maps are rebuilt by the load methods on each run, while the static fields are shared by
 * every instance and overwritten by processRDBvsTPIData.
 */
public class TPIRelationshipProcessor {

    /**
     * RDB relationship ID to relationship type ID, taken from the first underscore-separated token
     * of the stored connection type; null until retrieveRDBList runs.
     */
    private Map<Long, Long> rdbList = null;
    /**
     * Integrated product ID to the relationship IDs already known for it; it is only read to
     * decide whether a product is known and whether a relationship is an update or an add.
     */
    private Map<Long, ArrayList<Long>> tpiList = null;
    /**
     * Same data as tpiList with each relationship's type ID; a product's inner map becomes
     * relationshipsToDelete, so it is trimmed in place during the split.
     */
    private Map<Long, Map<Long, Long>> tpiCacheList = null;
    /**
     * Per-product work sets, replaced at the start of each product iteration; keys are
     * relationship IDs and values their RDB type IDs, or the cached type IDs for deletes.
     */
    public Map<Long, Long> relationshipsToAdd = null;
    private Map<Long, Long> relationshipsToUpdate = null;
    private Map<Long, Long> relationshipsToDelete = null;
    /**
     * These four maps are rebuilt from the current product's sync report by tpisyncReportData;
     * they are keyed by element ID, app unique ID, element ID and "elementID_appUniqueID" in turn.
     */
    private Map<Long, Long> tpiElementIDvsappUniqueID = new HashMap<>();
    private Map<Long, Long> tpiappUniqueIDvsCIID = new HashMap<>();
    private Map<Long, Long> tpiElementIDvsCIID = new HashMap<>();
    private Map<String, Long> tpiElementIDUniqueIDvsCIID = new HashMap<>();
    /**
     * Relationship ID to an underscore-joined string of element IDs; convertElementIDintoCIID
     * splits the value and resolves each part.
     */
    private Map<Long, String> relationshipIDvsParentChildElementId = null;
    /**
     * Element ID to CIID from the latest convertElementIDintoCIID call; that call starts with a
     * new map, so it holds only the elements of the most recent relationship set.
     */
    public static Map<Long, Long> elementIDvsCIID = new HashMap<>();
    /**
     * Element ID to every application ID it appears under in the RDB; more than one entry triggers
     * the priority choice in convertElementIDintoCIID.
     */
    private Map<Long, ArrayList<Long>> rdbElementIDvsApplicationID = new HashMap<>();
    /**
     * Keys are "elementID_applicationID" and values the app unique ID as a string.
     */
    private Map<String, String> elementidapplicationIDVsappUniqueID = new HashMap<>();
    private Map<String, String> elementidapplicationIDVstableName = new HashMap<>();
    /**
     * Reverse of elementidapplicationIDVsappUniqueID: "applicationID_appUniqueID" to element ID,
     * used to map CIIDs found by app unique ID back to elements.
     */
    private Map<String, Long> rdbApplicationIDUniqueIDvsElementID = new HashMap<>();
    /**
     * App unique IDs with no CIID in the sync report, grouped by application; cleared once per
     * product, so IDs gathered by that product's add, update and delete passes accumulate here.
     */
    private Map<RDBConstants.ITOMApplication, Set<Long>> unmappedApplicationIDvsappUniqueIDsList = new HashMap<>();
    /**
     * integratedProductID selects which product's rows tpisyncReportData loads.
     */
    public static RDBService rdbService = null;
    public static RDBSchedulerInterface rdbHandler = null;
    public static TPIService tpiService = null;
    public static Long integratedProductID = null;
    public static TPIRelationshipTypesProcessor tpiRelationshipTypesProcessor = null;

    private static final Logger RDBLOGOUT = Logger.getLogger("com.adventnet.opmanager.tpilogout");
    private static final Logger RDBLOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");

    /**
     * Rebuilds rdbList from the DAO; for example an entry 42 -> "3_1" stores 42 -> 3. A first
     * token that is not a number throws NumberFormatException, which ends the whole run in
     * processRDBvsTPIData's catch.
     */
    private void retrieveRDBList() {
        RDBLOGOUT.log(Level.INFO, "RDBList :  {0}", rdbList);
        rdbList = new HashMap<>();

        Map<Long, String> rdbCacheList = RDBDao.getInstance().getRelationshipIDVsConnectionType(rdbService);
        for (Map.Entry<Long, String> entry : rdbCacheList.entrySet()) {
            String[] relationshipTypeVspriority = entry.getValue().split("_");
            rdbList.put(entry.getKey(), Long.parseLong(relationshipTypeVspriority[0]));
        }

        RDBLOGOUT.log(Level.INFO, "RDBList :  {0}", rdbList);

    }

    /**
     * Groups DAO rows keyed "tpiID_relationshipID" by product: for example "5_42" -> 7 appends 42
     * to tpiList[5] and puts 42 -> 7 in tpiCacheList[5].
     */
    private void retrieveTPIList() {
        tpiList = new HashMap<>();
        tpiCacheList = new HashMap<>();
        RDBLOGOUT.log(Level.INFO, "TPICache list:............ {0}", tpiCacheList);

        Map<String, Long> query = RDBDao.getInstance().getTPIIDVsRelationshipID(rdbService);
        RDBLOGOUT.log(Level.INFO, "query {0}", query);

        for (Map.Entry<String, Long> entry : query.entrySet()) {
            String[] tpiIDvsRelationshipID = entry.getKey().split("_");
            Long tpiID = Long.parseLong(tpiIDvsRelationshipID[0]);
            Long relationshipID = Long.parseLong(tpiIDvsRelationshipID[1]);
            Long relationshipTypeID = entry.getValue();

            // Both per-product containers are created when a product ID is first seen, so later
            // rows for the same product append to them.
            if (!tpiList.containsKey(tpiID)) {
                tpiList.put(tpiID, new ArrayList<>());
            }

            if (!tpiCacheList.containsKey(tpiID)) {
                tpiCacheList.put(tpiID, new HashMap<>());
            }

            tpiList.get(tpiID).add(relationshipID);
            tpiCacheList.get(tpiID).put(relationshipID, relationshipTypeID);

            RDBLOGOUT.log(Level.INFO, "tpiList: {0}", tpiList);
            RDBLOGOUT.log(Level.INFO, "tpiCacheList:  {0}", tpiCacheList);
        }

    }

    /**
     * Must run before the add, update and delete passes, which call containsKey on this map.
     */
    public void loadRelationshipIDvsParentChildElementId() {
        relationshipIDvsParentChildElementId = RDBDao.getInstance().getrelationshipIDvsParentChildElementId(rdbService);

    }
    
    /**
     * Called per product through initializeDataCacheforTPI.
     */
    public void initializeTPISyncReport() {
        tpisyncReportData();
    }

    /**
     * Loads sync report rows for the static integratedProductID, so it must be called after that
     * field is set for the current product. Blank cells become null, and a row fills a map only if
     * the IDs that map needs are present.
     */
    public void tpisyncReportData() {

        tpiElementIDvsappUniqueID = new HashMap<>();
        tpiappUniqueIDvsCIID = new HashMap<>();
        tpiElementIDvsCIID = new HashMap<>();
        tpiElementIDUniqueIDvsCIID = new HashMap<>();
        List<Map<String, Object>> queryRecord = RDBDao.getInstance().getTPISyncReportData(rdbService , integratedProductID);
        for (Map<String, Object> rowList : queryRecord) {
            // ELEMENTID is cast straight to Long, while RESOURCEID and CIID are parsed from their
            // string form.
            Long elementid = (rowList.get("ELEMENTID") != null && !rowList.get("ELEMENTID").toString().isEmpty()) ? (Long) rowList.get("ELEMENTID") : null;
            Long appuniqueid = (rowList.get("RESOURCEID") != null && !rowList.get("RESOURCEID").toString().isEmpty()) ? Long.parseLong(rowList.get("RESOURCEID").toString()) : null;
            Long ciid = (rowList.get("CIID") != null && !rowList.get("CIID").toString().isEmpty()) ? Long.parseLong(rowList.get("CIID").toString()) : null;

            if (elementid != null && appuniqueid != null && appuniqueid != -1) {
                // An app unique ID of -1 is never recorded. These maps are rebuilt for each
                // product, and with putIfAbsent the first value seen for a key is the one kept.
                tpiElementIDvsappUniqueID.putIfAbsent(elementid, appuniqueid);
            }
            if (appuniqueid != null && ciid != null && appuniqueid != -1) {
                tpiappUniqueIDvsCIID.putIfAbsent(appuniqueid, ciid);
            }
            // Element-to-CIID pairs are kept only when the row also has a usable app unique ID,
            // matching the composite key below.
            if (elementid != null && ciid != null && appuniqueid != null && appuniqueid != -1) {
                tpiElementIDvsCIID.putIfAbsent(elementid, ciid);
            }

            if (elementid != null && ciid != null && appuniqueid != null && appuniqueid != -1) {
                // For element 10 and app unique ID 500 the key is "10_500";
                // convertElementIDintoCIID tries this key first.
                tpiElementIDUniqueIDvsCIID.putIfAbsent(elementid + "_" + appuniqueid, ciid);
            }

        }
        RDBLOGOUT.log(Level.INFO, "tpiElementIDvsappUniqueID: {0}", tpiElementIDvsappUniqueID);
        RDBLOGOUT.log(Level.INFO, "tpiappUniqueIDvsCIID:  {0}", tpiappUniqueIDvsCIID);
        RDBLOGOUT.log(Level.INFO, "tpiElementIDvsCIID: {0}", tpiElementIDvsCIID);
        RDBLOGOUT.log(Level.INFO, "tpiElementIDUniqueIDvsCIID: {0}", tpiElementIDUniqueIDvsCIID);

    }

    /**
     * Fills both element/application tables; processRDBvsTPIData calls it once, before the product
     * loop.
     */
    public void processRDBElementvsApplicationRelatedEntries() {

        loadElementvsApplicationDetails();
        loadElementvsApplicationvsTableDetails();

    }

    /**
     * Parses keys "elementID_applicationID": for example "10_2" -> "500" records "2_500" -> 10 and
     * appends 2 to element 10's application list. Map keys are unique, so an application appears
     * at most once in an element's list.
     */
    public void loadElementvsApplicationDetails() {
        rdbElementIDvsApplicationID = new HashMap<>();

        elementidapplicationIDVsappUniqueID = RDBDao.getInstance().getElementIDVsApplicationsDetails(rdbService);
        for (Map.Entry<String, String> entry : elementidapplicationIDVsappUniqueID.entrySet()) {
            String[] elementIDvsApplicationID = entry.getKey().split("_");
            long elementID = Long.parseLong(elementIDvsApplicationID[0]);
            long applicationID = Long.parseLong(elementIDvsApplicationID[1]);
            long appuniqueID = Long.parseLong(entry.getValue());

            rdbApplicationIDUniqueIDvsElementID.put(applicationID + "_" + appuniqueID, elementID);

            if (!rdbElementIDvsApplicationID.containsKey(elementID)) {
                rdbElementIDvsApplicationID.put(elementID, new ArrayList<>());
            }

            rdbElementIDvsApplicationID.get(elementID).add(applicationID);
        }
        RDBLOGOUT.log(Level.INFO, "rdbElementIDvsApplicationID: {0}", rdbElementIDvsApplicationID);
        RDBLOGOUT.log(Level.INFO, "elementidapplicationIDVsappUniqueID:  {0}", elementidapplicationIDVsappUniqueID);
        RDBLOGOUT.log(Level.INFO, "rdbApplicationIDUniqueIDvsElementID: {0}", rdbApplicationIDUniqueIDvsElementID);

    }

    public void loadElementvsApplicationvsTableDetails() {
        elementidapplicationIDVstableName = RDBDao.getInstance().getElementIDVsApplicationsvsTableDetails(rdbService);
        RDBLOGOUT.log(Level.INFO, "elementidapplicationIDVstableName: {0}", elementidapplicationIDVstableName);

    }

    /**
     * Loading happens once for all products, while the sync report and type mappings are reloaded
     * per product. Any exception, including a failed cast of the handler's maps or one thrown by
     * updateRelationships or deleteRelationships, is logged by message and stops the remaining
     * products.
     */
    public void processRDBvsTPIData(RDBSchedulerInterface rdbHandlerInstance, RDBService service) {

        try {

            rdbService = service;
            rdbHandler = rdbHandlerInstance;
            String productName = null;
            Long integratedTPIID = null;
            // Product name to integrated product ID; the loop below visits each entry, and the
            // service map gives each product its TPIService if one is registered.
            HashMap<String, Long> integratedTPIProductID = (HashMap) rdbHandler.integratedTPIProductID();
            HashMap<String, Object> integratedTPIProductService = (HashMap) rdbHandler.integratedProductServiceClass();

            retrieveRDBList();
            retrieveTPIList();
            loadRelationshipIDvsParentChildElementId();
            processRDBElementvsApplicationRelatedEntries();

            // initializeRelationshipTypeMapping is called once per run here, while the
            // product-specific mapping calls are made in initializeDataCacheforTPI.
            tpiRelationshipTypesProcessor = new TPIRelationshipTypesProcessor();
            tpiRelationshipTypesProcessor.initializeRelationshipTypeMapping();

            RDBLOGOUT.log(Level.INFO, "TPILIST :  {0}", tpiList);
            RDBLOGOUT.log(Level.INFO, "RDBList : {0}", rdbList);
            RDBLOGOUT.log(Level.INFO, "integratedTPIProductID : {0}", integratedTPIProductID);

            for (Map.Entry<String, Long> entry : integratedTPIProductID.entrySet()) {

                productName = entry.getKey();
                integratedTPIID = entry.getValue();
                // Set before initializeDataCacheforTPI so that tpisyncReportData reads this
                // product's rows.
                integratedProductID = integratedTPIID;
                // Reset so that a product with no registered service class leaves tpiService null
                // instead of keeping the previous product's.
                tpiService = null;

                if (integratedTPIProductService.containsKey(productName)) {

                    tpiService = (TPIService) integratedTPIProductService.get(productName);

                }

                // Fresh maps per product, so results from one product do not carry into the next.
                relationshipsToUpdate = new HashMap<>();
                relationshipsToAdd = new HashMap<>();

                RDBLOGOUT.log(Level.INFO, "If TPIList contains integrated Product ID::  {0}", tpiList.containsKey(integratedTPIID));
                if (tpiList.containsKey(integratedTPIID)) {   // Integrated TPI already exists in TPIList

                    ArrayList<Long> integratedproductSpecificTPIList = tpiList.get(integratedTPIID);
                    // This is the product's own map from tpiCacheList, not a copy, so the removals
                    // below also change the cached entry.
                    relationshipsToDelete = tpiCacheList.get(integratedTPIID);

                    // Split example: RDB {1:3, 2:4} against known IDs [2, 9] with cache {2:4, 9:5}
                    // gives update {2:4}, add {1:3} and delete {9:5}, so delete keeps only
                    // relationships the product has that the RDB no longer has.
                    for (Map.Entry<Long, Long> entryset : rdbList.entrySet()) {     // RDB List - Relationship ID and relationship type
                        Long RDBRelationshipID = entryset.getKey();
                        Long RDBRelationshipTypeID = entryset.getValue();

                        if (integratedproductSpecificTPIList.contains(RDBRelationshipID)) {  //RDBID - Relationship ID
                            relationshipsToUpdate.put(RDBRelationshipID, RDBRelationshipTypeID);
                            relationshipsToDelete.remove(RDBRelationshipID);
                        } else {
                            relationshipsToAdd.put(RDBRelationshipID, RDBRelationshipTypeID);
                        }

                    }
                } else { // Integrated product not yet in TPIList, add everything
                    // With nothing known for this product there is nothing to delete, and every
                    // RDB relationship is added.
                    relationshipsToDelete = new HashMap<>();
                    for (Map.Entry<Long, Long> entryset : rdbList.entrySet()) {
                        Long RDBRelationshipID = entryset.getKey();
                        Long RDBRelationshipTypeID = entryset.getValue();
                        relationshipsToAdd.put(RDBRelationshipID, RDBRelationshipTypeID);
                    }
                }

                RDBLOGOUT.log(Level.INFO, "****************************************************************************************************");
                RDBLOGOUT.log(Level.INFO, "relationshipsToAdd:  {0}", relationshipsToAdd);
                RDBLOGOUT.log(Level.INFO, "relationshipsToUpdate: {0}", relationshipsToUpdate);
                RDBLOGOUT.log(Level.INFO, "relationshipsToDelete:  {0}", relationshipsToDelete);
                RDBLOGOUT.log(Level.INFO, "****************************************************************************************************");

                RDBLOGOUT.log(Level.INFO, "Integrated Product Name:  {0} ", service.getIntegratedProduct());

                // Cleared once per product; the three passes below then add to it in turn.
                this.unmappedApplicationIDvsappUniqueIDsList = new HashMap<>();

                // The caches must be loaded before the passes, and each pass rebuilds
                // elementIDvsCIID for its own set.
                initializeDataCacheforTPI(entry);
                addRelationships(relationshipsToAdd, tpiRelationshipTypesProcessor, entry);
                updateRelationships(relationshipsToUpdate, tpiRelationshipTypesProcessor, entry);
                deleteRelationships(relationshipsToDelete, tpiRelationshipTypesProcessor, entry);

            }

        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception getting in TPIRelationshipProcessor | Exception message : {0}", e.getMessage());

        }
    }

    /**
     * Reloads the sync report maps for the current integratedProductID, then has the types
     * processor load its connection type and ID mappings for the given product entry.
     */
    public void initializeDataCacheforTPI(Map.Entry<String, Long> tpiProductInfo) throws TPIException {
        this.initializeTPISyncReport();
        tpiRelationshipTypesProcessor.connectionTypeMapping(tpiProductInfo);
        tpiRelationshipTypesProcessor.initializeOPMRelTypeIDvsTPIRelTypeID();
        tpiRelationshipTypesProcessor.initializeOPMRelIDvsTPIRelID();

    }

    /**
     * Gathers endpoint strings for the relationships being added, resolves their element IDs into
     * elementIDvsCIID, then passes the set on. Relationships with no endpoint entry skip the
     * conversion but stay in the set. Unlike the update and delete passes, exceptions here are
     * logged and swallowed, so the loop still goes on to update and delete.
     */
    public void addRelationships(Map<Long, Long> relationshipsToAdd, TPIRelationshipTypesProcessor tpiRelationshipTypesProcessor, Map.Entry<String, Long> tpiProductInfo) throws Exception {

        try {
            Map<Long, String> relationshipVsParentChild = new HashMap<>();
            RDBLOGOUT.log(Level.INFO, "relationshipsToAdd:  {0}", relationshipsToAdd);
            RDBLOGOUT.log(Level.INFO, "relationshipIDvsParentChildElementId:: {0}", relationshipIDvsParentChildElementId);
            for (Map.Entry<Long, Long> entry : relationshipsToAdd.entrySet()) {
                Long relationshipID = entry.getKey();
                if (relationshipIDvsParentChildElementId.containsKey(relationshipID)) {
                    relationshipVsParentChild.put(relationshipID, relationshipIDvsParentChildElementId.get(relationshipID));
                }

            }

            convertElementIDintoCIID(relationshipVsParentChild);

            // The full relationshipIDvsParentChildElementId map is passed, not the filtered copy.
            tpiRelationshipTypesProcessor.addRelationshipstoTPI(relationshipsToAdd, relationshipIDvsParentChildElementId, tpiProductInfo);

        } catch (Exception e) {

            RDBLOGERR.log(Level.INFO, "Exception found in addRelationships ... {0}", e.getMessage());
        }

    }

    /**
     * Same steps as addRelationships for the update set, but exceptions propagate to
     * processRDBvsTPIData.
     */
    public void updateRelationships(Map<Long, Long> relationshipsToUpdate, TPIRelationshipTypesProcessor tpiRelationshipTypesProcessor, Map.Entry<String, Long> tpiProductInfo) throws Exception {

        Map<Long, String> relationshipVsParentChild = new HashMap<>();

        for (Map.Entry<Long, Long> entry : relationshipsToUpdate.entrySet()) {
            Long relationshipID = entry.getKey();
            if (relationshipIDvsParentChildElementId.containsKey(relationshipID)) {
                relationshipVsParentChild.put(relationshipID, relationshipIDvsParentChildElementId.get(relationshipID));
            }

        }

        convertElementIDintoCIID(relationshipVsParentChild);

        tpiRelationshipTypesProcessor.updateRelationshipfromTPI(relationshipsToUpdate, relationshipIDvsParentChildElementId, tpiProductInfo);

    }

    /**
     * Same steps for relationships the product has and the RDB lacks; exceptions propagate.
     */
    public void deleteRelationships(Map<Long, Long> relationshipsToDelete, TPIRelationshipTypesProcessor tpiRelationshipTypesProcessor, Map.Entry<String, Long> tpiProductInfo) throws Exception {

        Map<Long, String> relationshipVsParentChild = new HashMap<>();

        for (Map.Entry<Long, Long> entry : relationshipsToDelete.entrySet()) {
            Long relationshipID = entry.getKey();
            if (relationshipIDvsParentChildElementId.containsKey(relationshipID)) {
                relationshipVsParentChild.put(relationshipID, relationshipIDvsParentChildElementId.get(relationshipID));
            }

        }

        convertElementIDintoCIID(relationshipVsParentChild);

        tpiRelationshipTypesProcessor.deleteRelationshipfromTPI(relationshipsToDelete, relationshipIDvsParentChildElementId, tpiProductInfo);

    }

    /**
     * Resolves each endpoint element to a CIID in one of three ways: from the sync report by
     * "elementID_appUniqueID"; for OPM app unique IDs, from the sync report by app unique ID
     * alone, also writing the element ID back to the report; and for APM, through the handler's
     * conversion. Exceptions are logged and swallowed, leaving elementIDvsCIID with whatever was
     * resolved before the failure.
     */
    public void convertElementIDintoCIID(Map<Long, String> relationshipVsParentChild) throws Exception {
        try{            
        Long priorityApplicationID = null;
        elementIDvsCIID = new HashMap<>();
        RDBLOGOUT.log(Level.INFO, "relationshipVsParentChild:: {0}", relationshipVsParentChild);
        for (Map.Entry<Long, String> entry : relationshipVsParentChild.entrySet()) {
            // A value such as "10_11" yields elements 10 and 11, each resolved on its own.
            String[] parentChildIds = entry.getValue().split("_");

            for (String elementID : parentChildIds) {
                Long elementIDLong = Long.parseLong(elementID);
                // An element with no application entry has no app unique ID, so no CIID, and is
                // skipped.
                ArrayList<Long> applicationDetails = rdbElementIDvsApplicationID.get(elementIDLong);
                if (applicationDetails == null) {
                    continue;
                }

                if (applicationDetails.size() == 1) {

                    priorityApplicationID = applicationDetails.get(0);
                } else if (applicationDetails.size() > 1) {
                    // OpManager prefers its own application when an element belongs to several
                    if (rdbService.getIntegratedProduct().equals(TPIConstants.SupportedProducts.OpManager.toString())) {
                        Long opmApplicationID = RDBDataStore.getInstance().getApplicationID(RDBConstants.ITOMApplication.OPM);
                        if (applicationDetails.contains(opmApplicationID)) {
                            priorityApplicationID = opmApplicationID;
                        } else {
                            priorityApplicationID = applicationDetails.get(0);
                        }

                    } else {
                        priorityApplicationID = applicationDetails.get(0);
                    }
                }
                
                // Example: element 10 with application 2, "10_2" -> "500", and a sync report key
                // "10_500" -> 9001 puts 10 -> 9001.
                String appuniqueid = elementidapplicationIDVsappUniqueID.get(elementID + "_" + priorityApplicationID);

                if (tpiElementIDUniqueIDvsCIID.containsKey(elementID + "_" + appuniqueid)) { 
                    elementIDvsCIID.put(elementIDLong, tpiElementIDUniqueIDvsCIID.get(elementID + "_" + appuniqueid));

                } else {
                    // Otherwise the app unique ID is queued under its application for the fallback
                    // lookups below.
                    convertElement(elementIDLong, priorityApplicationID);

                }

            }

        }

        RDBLOGOUT.log(Level.INFO, "elementIDvsCIID :: {0} ", elementIDvsCIID);
        RDBLOGOUT.log(Level.INFO, "unmappedApplicationIDvsappUniqueIDsList :: {0}", unmappedApplicationIDvsappUniqueIDsList);
        Map<Long, Long> unmappedElementIDsInTPISyncReport = new HashMap<>(); // ELEMENTIDS which are present in TPISYNCREPORT

        // The sync report may hold an OPM app unique ID with a CIID under another element ID, so
        // the element is recovered through "opmApplicationID_appUniqueID".
        if (unmappedApplicationIDvsappUniqueIDsList.containsKey(RDBConstants.ITOMApplication.OPM)) { // OPM
            Set<Long> opmRelatedElementDetails = unmappedApplicationIDvsappUniqueIDsList.get(RDBConstants.ITOMApplication.OPM);

            for (Long appUniqueID : opmRelatedElementDetails) {
                if (appUniqueID != null && tpiappUniqueIDvsCIID.containsKey(appUniqueID)) {
                    Long mappedElementID = rdbApplicationIDUniqueIDvsElementID.get(RDBDataStore.getInstance().getApplicationID(RDBConstants.ITOMApplication.OPM) + "_" + appUniqueID);
                    unmappedElementIDsInTPISyncReport.put(mappedElementID, appUniqueID);
                    elementIDvsCIID.put(mappedElementID, tpiappUniqueIDvsCIID.get(appUniqueID));

                }

            }

            RDBLOGOUT.log(Level.INFO, "unmappedElementIDsInTPISyncReport :: {0}", unmappedElementIDsInTPISyncReport);
            // Writes each recovered element ID and app unique ID pair to the sync report through
            // the DAO.
            mapElementIDinTPISyncReport(unmappedElementIDsInTPISyncReport);

        }

        // Every queued ID, OPM ones included, goes to the handler, but only the APM results are
        // read below.
        Map<RDBConstants.ITOMApplication, Map<Object, Object>> appUniqueIDvsCIIDList = rdbHandler.appUniqueIDtoCIIDConversion(unmappedApplicationIDvsappUniqueIDsList);
        
        RDBLOGOUT.log(Level.INFO, "appUniqueIDvsCIIDList :: {0}", appUniqueIDvsCIIDList);

        for (Map.Entry<RDBConstants.ITOMApplication, Map<Object, Object>> entry : appUniqueIDvsCIIDList.entrySet()) {
            if (entry.getKey().equals(RDBConstants.ITOMApplication.APM)) {
                for (Map.Entry<Object, Object> appuniqueIDvsCIID : entry.getValue().entrySet()) {
                    Long appUniqueID = (Long) appuniqueIDvsCIID.getKey();

                    // APM results map back to elements through "apmApplicationID_appUniqueID".
                    Long elementID = rdbApplicationIDUniqueIDvsElementID.get(RDBDataStore.getInstance().getApplicationID(entry.getKey()) + "_" + appUniqueID);
                    elementIDvsCIID.put(elementID, (Long) appuniqueIDvsCIID.getValue());

                }

            }

        }

    }
    catch(Exception e){
    
     RDBLOGERR.log(Level.INFO, "Exception found in convertElementIDintoCIID ... {0}",e.getMessage());
    }
    }

    /**
     * Adds the app unique ID for this element and application to the set for that application's
     * name, creating the set on first use; the set drops duplicates when two relationships share
     * an element.
     */
    private void convertElement(Long elementId, Long applicationId) {

        unmappedApplicationIDvsappUniqueIDsList.computeIfAbsent(RDBDataStore.getInstance().getApplicationName(applicationId), k -> new HashSet<>())
                .add(Long.valueOf(elementidapplicationIDVsappUniqueID.get(elementId + "_" + applicationId)));

    }

    /**
     * Uses the static rdbService set by processRDBvsTPIData and issues one DAO update per entry.
     */
    public static void mapElementIDinTPISyncReport(Map<Long, Long> unmappedElementIDsInTPISyncReport) {
        for (Map.Entry<Long, Long> entry : unmappedElementIDsInTPISyncReport.entrySet()) {
            RDBDao.getInstance().updateElementIDinTPISyncReport(entry, rdbService);
        }
    }
}
