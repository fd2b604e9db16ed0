/*
 * Loads the lookup tables of the ITOM relationship store into enum-keyed or text-keyed ID maps,
 * and adds, updates and deletes element, resource-mapping, relationship, module-mapping and TPI
 * mapping rows. Every method works through the DB handler of the RDBService passed in, so one
 * shared instance serves all callers. Most methods catch any exception, log its message and return
 * what was built so far, so a failed read gives an empty or partial result rather than an error.
 * Element writes take type, category and application IDs from the RDBDataStore singleton.
 * Relationship writes and deletes also refresh the service's relationship caches, and
 * deleteRelationships reads those caches to choose between removing a whole relationship and
 * removing one module link.
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ElementCategory;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMElementType;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMModule;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMRelationshipType;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.UniqueIdentifier;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.rdb.ITOMElement;
import com.adventnet.me.opmanager.service.tpiservice.rdb.ITOMRelationship;
import com.adventnet.me.opmanager.service.tpiservice.rdb.RDBDataStore;
import com.adventnet.me.opmanager.service.tpiservice.service.RDBService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Keeps no state between calls apart from the shared instance, so every method relies only on its
 * arguments, the database and the caches held by RDBService and RDBDataStore.
 */
public class RDBDao {

    /**
     * Shared by all methods; each catch block passes only e.getMessage() as the {0} parameter, so
     * the stack trace does not reach the log.
     */
    private static final Logger RDBLOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");
    /**
     * Set once by getInstance and returned unchanged to every later caller.
     */
    private static RDBDao handle = null;

    /**
     * Creates the instance on first use; calls after that skip the lock because the field is
     * already set.
     */
    public static RDBDao getInstance() {
        if (handle == null) {
            synchronized (RDBDao.class) {
                // Checked again inside the class lock, so two threads that both saw null before
                // entering the block do not each assign a new instance.
                handle = (handle == null) ? new RDBDao() : handle;
            }
        }
        return handle;
    }

    /**
     * Builds MODULE enum to MODULEID from RELATIONSHIP_MODULES. A row whose MODULE text is not an
     * ITOMModule constant is logged and skipped, and so is a MODULEID of 0. If two rows name the
     * same module, the later row's ID replaces the earlier one. A MODULEID that is missing or not
     * a number throws inside the loop, which the outer catch ends, so the rows read before it are
     * still returned.
     */
    public Map<ITOMModule, Long> getModuleNamevsModuleID(RDBService service) {

        HashMap<ITOMModule, Long> retMap = new HashMap<ITOMModule, Long>();
        try {

            List<String> columnNames = new ArrayList<String>();
            columnNames.add("MODULEID");
            columnNames.add("MODULE");
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecordWithColumns("RELATIONSHIP_MODULES", columnNames, service);
            for (Map<String, Object> rowList : queryRecord) {

                // Parsing the text form accepts the column whether the handler returns it as
                // Integer, Long or String.
                long moduleID = Long.parseLong(rowList.get("MODULEID").toString());
                ITOMModule module = null;
                try {
                    // Enum valueOf needs the exact constant name, case included; any other text
                    // throws IllegalArgumentException, which is logged and leaves module null.
                    module = ITOMModule.valueOf(rowList.get("MODULE").toString());
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting ITOMModule enum value | Exception Message : {0}", e.getMessage());
                }
                // An ID of 0 counts as no ID here, so such a row never enters the map.
                if (moduleID != 0L && module != null) {
                    retMap.put(module, moduleID);
                }
            }

        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting module name vs module ID mapping from RELATIONSHIP_MODULES table | Exception Message : {0}", e.getMessage());
        }
        return retMap;
    }

    /**
     * Same pattern as getModuleNamevsModuleID over ITOM_ELEMENT_TYPE: ELEMENTTYPE text to
     * ITOMElementType, TYPEID parsed from text, rows with a 0 ID or an unknown type name skipped,
     * later duplicates winning.
     */
    public Map<ITOMElementType, Long> getElementTypeVsTypeID(RDBService service) {

        Map<ITOMElementType, Long> toRet = new HashMap<ITOMElementType, Long>();
        try {
            List<String> columnNames = new ArrayList<String>();
            columnNames.add("TYPEID");
            columnNames.add("ELEMENTTYPE");
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecordWithColumns("ITOM_ELEMENT_TYPE", columnNames, service);
            for (Map<String, Object> rowList : queryRecord) {

                long typeID = Long.parseLong(rowList.get("TYPEID").toString());
                ITOMElementType elementType = null;
                try {
                    elementType = ITOMElementType.valueOf(rowList.get("ELEMENTTYPE").toString());
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting ITOMElementType enum value | Exception Message : {0}", e.getMessage());
                }
                if (typeID != 0L && elementType != null) {
                    toRet.put(elementType, typeID);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting element type vs type ID mapping from ITOM_ELEMENT_TYPE table | Exception Message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Reads the whole ITOM_APPLICATIONS table but uses only APPLICATIONID and APPLICATION; rows
     * with ID 0 or a name that is not an ITOMApplication constant are left out.
     */
    public Map<ITOMApplication, Long> getApplicationNamevsApplicationID(RDBService service) {

        Map<ITOMApplication, Long> toRet = new HashMap<ITOMApplication, Long>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_APPLICATIONS", service);
            for (Map<String, Object> rowList : queryRecord) {

                long applicationID = Long.parseLong(rowList.get("APPLICATIONID").toString());
                ITOMApplication applicationName = null;
                try {
                    applicationName = ITOMApplication.valueOf(rowList.get("APPLICATION").toString());
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting ITOMApplication enum value | Exception Message : {0}", e.getMessage());
                }
                if (applicationID != 0L && applicationName != null) {
                    toRet.put(applicationName, applicationID);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting application name vs application ID mapping from ITOM_APPLICATIONS table | Exception Message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Maps each ElementCategory to the ID of its ITOM_ELEMENT_IDENTIFIER row; that ID is what
     * ITOM_ELEMENTS stores in ITOMCATEGORYIDENTIFIER.
     */
    public Map<ElementCategory, Long> getCategoryNameVsCategoryID(RDBService service) {

        Map<ElementCategory, Long> toRet = new HashMap<ElementCategory, Long>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_ELEMENT_IDENTIFIER", service);
            for (Map<String, Object> rowList : queryRecord) {

                // The cast from Object to long unboxes a Long, so an ID the handler returns as
                // Integer or String throws ClassCastException and the outer catch ends the whole
                // read.
                long identifier = (long) rowList.get("ID");
                ElementCategory category = null;
                try {
                    category = ElementCategory.valueOf(rowList.get("ITOMCATEGORY").toString());
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting ElementCategory enum value | Exception Message : {0}", e.getMessage());
                }

                if (identifier != 0L && category != null) {
                    toRet.put(category, identifier);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting category name vs category ID mapping from ITOM_ELEMENT_IDENTIFIER table | Exception Message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Keys each relationship by its element pair, so SOURCE 12 and DESTINATION 34 give the key
     * "12_34"; addRelationshipAndModuleMapping builds the same key for the cache it updates. Rows
     * with RELATIONSHIP_ID -1 are skipped.
     */
    public Map<String, Long> getRelationshipVsRelationshipID(RDBService service) {
        Map<String, Long> toRet = new HashMap<String, Long>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_RELATIONSHIPS", service);

            for (Map<String, Object> rowList : queryRecord) {
                long relId = Long.parseLong(rowList.get("RELATIONSHIP_ID").toString());
                String source = rowList.get("SOURCE").toString();
                String destination = rowList.get("DESTINATION").toString();
                if (relId != -1L && source != null && destination != null) {
                    toRet.put(source + "_" + destination, relId);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting relationship vs relationship ID mapping from ITOM_RELATIONSHIPS table | Exception Message : {0}", e.getMessage());

        }
        return toRet;
    }

    /**
     * Groups module IDs by relationship ID. Because each value is a HashSet, duplicate rows
     * collapse: rows (5,1), (5,2) and (5,1) give 5 -> {1, 2}. This is the shape of the cache that
     * addOrUpdateRelationshipModuleMapping and deleteRelationships read.
     */
    public Map<Long, Set<Long>> getRelIDVsModuleIDList(RDBService service) {
        Map<Long, Set<Long>> toRet = new HashMap<Long, Set<Long>>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_RELATIONSHIP_MODULEMAPPING", service);
            for (Map<String, Object> rowList : queryRecord) {
                long relId = Long.parseLong(rowList.get("RELATIONSHIP_ID").toString());
                long moduleId = Long.parseLong(rowList.get("MODULEID").toString());
                toRet.computeIfAbsent(relId, k -> new HashSet<>()).add(moduleId);
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting relationship ID vs module ID mapping from ITOM_RELATIONSHIP_MODULEMAPPING table | Exception Message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Joins ITOM_ELEMENT_DETAILS to ITOM_ELEMENTS on ELEMENTID and then to ITOM_ELEMENT_IDENTIFIER
     * on ITOMCATEGORYIDENTIFIER = ID, and groups element names by category. When one name appears
     * more than once in a category, the later row of the sorted result replaces the earlier ID.
     */
    public Map<ElementCategory, Map<String, Long>> getCategoryVsElement(RDBService service) {

        Map<ElementCategory, Map<String, Long>> toRet = new HashMap<ElementCategory, Map<String, Long>>();
        try {
            String baseTable = "ITOM_ELEMENT_DETAILS";

            // Outer key is the table and inner map lists the columns to select from it; here each
            // column is mapped to its own name.
            Map<String, Map<String, String>> selectTableVsColumns = new HashMap<String, Map<String, String>>();
            Map<String, String> columnNames = new HashMap<String, String>();
            columnNames.put("ITOMCATEGORY", "ITOMCATEGORY");
            selectTableVsColumns.put("ITOM_ELEMENT_IDENTIFIER", columnNames);
            columnNames = new HashMap<String, String>();
            columnNames.put("ELEMENTID", "ELEMENTID");
            columnNames.put("ELEMENTNAME", "ELEMENTNAME");
            selectTableVsColumns.put("ITOM_ELEMENT_DETAILS", columnNames);

            TPIModelList<TPIJoinModel> joinDetails = new TPIModelList<TPIJoinModel>();
            // First join step links each details row to its element row by the shared ELEMENTID
            // column.
            TPIJoinModel joinModel = new TPIJoinModel("ITOM_ELEMENT_DETAILS", "ITOM_ELEMENTS", new String[]{"ELEMENTID"}, new String[]{"ELEMENTID"}, 2);
            joinDetails.add(joinModel);

            // Second join step reaches the category name through the element's category
            // identifier.
            joinModel = new TPIJoinModel("ITOM_ELEMENTS", "ITOM_ELEMENT_IDENTIFIER", new String[]{"ITOMCATEGORYIDENTIFIER"}, new String[]{"ID"}, 2);
            joinDetails.add(joinModel);

            // Sorting is requested by ITOMCATEGORY and then by ELEMENTID, which fixes which row
            // comes last for a repeated name in the loop below.
            Map<String, Map<String, Boolean>> sortingDetails = new HashMap<String, Map<String, Boolean>>();
            Map<String, Boolean> sortMap = new HashMap<String, Boolean>();
            sortMap.put("ITOMCATEGORY", true);
            sortingDetails.put("ITOM_ELEMENT_IDENTIFIER", sortMap);
            sortMap = new HashMap<String, Boolean>();
            sortMap.put("ELEMENTID", true);
            sortingDetails.put("ITOM_ELEMENT_DETAILS", sortMap);

            List<Map<String, Object>> queryRecord = service.getDBHandler().joinTablesAndQueryRecord(baseTable, selectTableVsColumns, joinDetails, sortingDetails, service);

            for (Map<String, Object> rowList : queryRecord) {
                ElementCategory elementCategory = null;
                // As with other unboxing casts here, ELEMENTID must come back as a Long or the
                // outer catch stops the read.
                long elementID = (long) rowList.get("ELEMENTID");
                String elementName = String.valueOf(rowList.get("ELEMENTNAME"));
                try {
                    // String.valueOf turns a missing ITOMCATEGORY into the text "null", which
                    // valueOf rejects, so that row is logged and skipped.
                    elementCategory = ElementCategory.valueOf(String.valueOf(rowList.get("ITOMCATEGORY")));
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting ElementCategory enum value | Exception Message : {0}", e.getMessage());
                }

                if (elementID != -1L && elementName != null && elementCategory != null) {
                    // computeIfAbsent creates the inner name map the first time a category is
                    // seen, so categories with no usable rows never appear as keys.
                    toRet.computeIfAbsent(elementCategory, k -> new HashMap<String, Long>()).put(elementName, elementID);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting category vs element mapping from ITOM_ELEMENT_DETAILS table | Exception message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Maps element ID to name from ITOM_ELEMENT_DETAILS. An element can have one details row per
     * application, and putIfAbsent keeps the name from the first such row the query returns.
     */
    public Map<Long, String> getElementIDVsElementName(RDBService service) {

        Map<Long, String> toRet = new HashMap<Long, String>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_ELEMENT_DETAILS", service);
            for (Map<String, Object> rowList : queryRecord) {
                // Cast to the boxed Long so a missing ELEMENTID becomes null and is filtered below
                // instead of throwing.
                Long elementID = (Long) rowList.get("ELEMENTID");
                String elementName = (String) rowList.get("ELEMENTNAME");
                if (elementID != null && elementName != null) {
                    toRet.putIfAbsent(elementID, elementName);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting element ID vs element name mapping from ITOM_ELEMENT_DETAILS table | Exception Message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Collects the application IDs of every details row per element; an element with rows for
     * applications 1 and 2 maps to {1, 2}.
     */
    public Map<Long, Set<Long>> getElementIDVsApplications(RDBService service) {
        Map<Long, Set<Long>> toRet = new HashMap<Long, Set<Long>>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_ELEMENT_DETAILS", service);
            for (Map<String, Object> rowList : queryRecord) {
                long elementID = (long) rowList.get("ELEMENTID");
                long appId = (long) rowList.get("APPLICATIONID");
                toRet.computeIfAbsent(elementID, k -> new HashSet<>()).add(appId);
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting element ID vs application ID mapping from ITOM_ELEMENT_DETAILS table | Exception Message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Maps ITOMRelationshipType to its RELATIONSHIP_TYPE ID. Unlike the other lookups, this one
     * filters out an ID of -1 rather than 0.
     */
    public Map<ITOMRelationshipType, Long> getRelationTypeVsRelationTypeID(RDBService service) {
        Map<ITOMRelationshipType, Long> toRet = new HashMap<ITOMRelationshipType, Long>();
        try {
            List<String> columnNames = new ArrayList<String>();
            columnNames.add("TYPE");
            columnNames.add("ID");
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecordWithColumns("RELATIONSHIP_TYPE", columnNames, service);
            for (Map<String, Object> rowList : queryRecord) {
                long id = Long.parseLong(rowList.get("ID").toString());
                ITOMRelationshipType type = null;
                try {
                    type = ITOMRelationshipType.valueOf(rowList.get("TYPE").toString());
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting ITOMRelationshipType enum value from TYPE column of RELATIONSHIP_TYPE table | Exception Message : {0}", e.getMessage());
                }
                if (id != -1L && type != null) {
                    toRet.put(type, id);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting relationship type vs relationship type ID mapping from RELATIONSHIP_TYPE table | Exception Message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Inserts a new element as an ITOM_ELEMENTS row holding type and category IDs plus an
     * ITOM_ELEMENT_DETAILS row holding application, name and subtype, both in one handler call. If
     * the handler returns the new ELEMENTID, the element gets that ID and its resource mapping is
     * checked; if it returns an empty map, the element keeps its old ID and no mapping is written.
     * The same element object is returned, changed in place.
     */
    public ITOMElement addElementAndDetails(ITOMElement element, RDBService service) {

        try {
            Map<String, Map<String, Object>> tableNamesVsColumnsAndValues = new HashMap<String, Map<String, Object>>();
            Map<String, Object> primarycolumnNames = new HashMap<String, Object>();
            // Type and category are turned into table IDs through the RDBDataStore caches, not by
            // querying here.
            primarycolumnNames.put("ELEMENTTYPEID", RDBDataStore.getInstance().getRdbElementTypeId(element.getType()));
            primarycolumnNames.put("ITOMCATEGORYIDENTIFIER", RDBDataStore.getInstance().getRdbElementIdentifier(element.getElementCategory()));

            // Names the column that joins the two inserted rows; it appears in neither value map,
            // and the generated value is read back from the result below.
            String foreignKeyColumn = "ELEMENTID";
            Map<String, Object> foreignTabColumns = new HashMap<String, Object>();
            foreignTabColumns.put("APPLICATIONID", RDBDataStore.getInstance().getApplicationID(element.getApplicationName()));
            foreignTabColumns.put("ELEMENTNAME", element.getElementName());
            foreignTabColumns.put("ELEMENTSUBTYPE", element.getSubType());

            tableNamesVsColumnsAndValues.put("ITOM_ELEMENTS", primarycolumnNames);
            tableNamesVsColumnsAndValues.put("ITOM_ELEMENT_DETAILS", foreignTabColumns);

            Map<String, Object> queryRecord = service.getDBHandler().addRecordToPrimaryAndForeignTables("ITOM_ELEMENTS", foreignKeyColumn, "ITOM_ELEMENT_DETAILS", tableNamesVsColumnsAndValues, service);
            if (!queryRecord.isEmpty()) {
                // The returned ELEMENTID must be a Long for this unboxing cast; any other type
                // goes to the catch, leaving the element without its new ID.
                long elementID = (long) queryRecord.get("ELEMENTID");
                element.setElementID(elementID);
                checkAndAddResourceIdMapping(elementID, element, service);
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while adding ITOMElement and its details to the database | Exception Message : {0}", e.getMessage());
        }
        return element;
    }

    /**
     * Adds only a details row for an element that already has an ID, for example the same element
     * reported by another application, then records the ID on the element and checks its resource
     * mapping. The row's values are filled only when the element is present and its name is not
     * empty.
     */
    public ITOMElement addElementDetails(long elementID, ITOMElement element, RDBService service) {
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            if (element != null && !element.getElementName().isEmpty()) {
                record.put("ELEMENTID", elementID);
                record.put("APPLICATIONID", RDBDataStore.getInstance().getApplicationID(element.getApplicationName()));
                record.put("ELEMENTNAME", element.getElementName());
                record.put("ELEMENTSUBTYPE", element.getSubType());
            }
            service.getDBHandler().addRecord("ITOM_ELEMENT_DETAILS", record, service);
            element.setElementID(elementID);
            checkAndAddResourceIdMapping(elementID, element, service);

        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while adding ITOMElement details to the database | Exception Message : {0}", e.getMessage());
        }
        return element;
    }

    /**
     * Keeps one ITOM_ELEMENT_RESOURCE_MAPPER row per element and application pair. When a row for
     * the pair exists, it is updated only if its ELEMENT_APPUNIQUEID differs from the element's
     * resource ID; otherwise a new row is added.
     */
    public void checkAndAddResourceIdMapping(long elementID, ITOMElement element, RDBService service) {
        try {
            Map<String, Object> criteriaMap = new HashMap<String, Object>();
            criteriaMap.put("ELEMENTID", elementID);
            criteriaMap.put("APPLICATIONID", RDBDataStore.getInstance().getApplicationID(element.getApplicationName()));
            // The criteria match on both ELEMENTID and APPLICATIONID, so one element can hold a
            // separate resource ID for each application.
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecordWithCriteria("ITOM_ELEMENT_RESOURCE_MAPPER", criteriaMap, service);
            if (!queryRecord.isEmpty()) {
                // A mapping already exists; only refresh it when the resource ID has changed
                long existingAppUniqueId = (long) queryRecord.get(0).get("ELEMENT_APPUNIQUEID");
                if (existingAppUniqueId != element.getResourceID()) {
                    updateAppUniqueIdMapping(element, service);
                }
            } else {
                Map<String, Object> record = new HashMap<String, Object>();
                // Values are filled only for a known application and a resource ID above 0; a
                // resource ID of 0 or less is not stored this way.
                if (element != null && element.getApplicationName() != null && element.getResourceID() > 0L) {
                    record.put("ELEMENTID", elementID);
                    record.put("APPLICATIONID", RDBDataStore.getInstance().getApplicationID(element.getApplicationName()));
                    record.put("ELEMENT_APPUNIQUEID", element.getResourceID());
                }
                service.getDBHandler().addRecord("ITOM_ELEMENT_RESOURCE_MAPPER", record, service);
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while adding ITOMElement mapping to the database | Exception Message : {0}", e.getMessage());
        }
    }

    /**
     * The criteria are ELEMENTID and APPLICATIONID, so only this application's details row of the
     * element gets these values. The resource mapping is then updated without checking whether it
     * changed.
     */
    public ITOMElement updateElementDetails(ITOMElement element, RDBService service) {

        Map<String, Object> record = new HashMap<String, Object>();
        try {
            // The new values are filled only when the name is not empty. APPLICATIONID is written
            // with the same value the criteria match on, so it stays unchanged.
            if (element != null && !element.getElementName().isEmpty()) {
                record.put("APPLICATIONID", RDBDataStore.getInstance().getApplicationID(element.getApplicationName()));
                record.put("ELEMENTNAME", element.getElementName());
                record.put("ELEMENTSUBTYPE", element.getSubType());
            }
            Map<String, Object> criteriaMap = new HashMap<String, Object>();
            // element is dereferenced here outside the null check above, so a null element reaches
            // the catch and is logged.
            criteriaMap.put("ELEMENTID", element.getElementID());
            criteriaMap.put("APPLICATIONID", RDBDataStore.getInstance().getApplicationID(element.getApplicationName()));
            service.getDBHandler().updateRecord("ITOM_ELEMENT_DETAILS", record, criteriaMap, service);
            updateAppUniqueIdMapping(element, service);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while updating ITOMElement details in the database | Exception Message : {0}", e.getMessage());
        }
        return element;
    }

    /**
     * Overwrites ELEMENT_APPUNIQUEID with the element's current resource ID for the rows matching
     * its element and application IDs. It does not look for an existing row first;
     * checkAndAddResourceIdMapping makes that choice before calling it.
     */
    public void updateAppUniqueIdMapping(ITOMElement element, RDBService service) {
        try {
            Map<String, Object> criteriaMapForAppUniqueId = new HashMap<String, Object>();
            criteriaMapForAppUniqueId.put("ELEMENTID", element.getElementID());
            criteriaMapForAppUniqueId.put("APPLICATIONID", RDBDataStore.getInstance().getApplicationID(element.getApplicationName()));
            Map<String, Object> record = new HashMap<String, Object>();
            record.put("ELEMENT_APPUNIQUEID", element.getResourceID());
            service.getDBHandler().updateRecord("ITOM_ELEMENT_RESOURCE_MAPPER", record, criteriaMapForAppUniqueId, service);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while updating ITOMElement mapping in the database | Exception Message : {0}", e.getMessage());
        }
    }

    /**
     * Inserts an ITOM_RELATIONSHIPS row for the parent and child element IDs and an
     * ITOM_RELATIONSHIP_MODULEMAPPING row for the given module in one handler call. Both elements
     * need their element IDs already set, since those IDs are what the row stores. On success the
     * new RELATIONSHIP_ID is set on the relationship and both service caches are updated, so later
     * calls see the relationship without reloading the tables.
     */
    public ITOMRelationship addRelationshipAndModuleMapping(long moduleID, ITOMRelationship relationship, RDBService service) {

        // These reads happen before the try block, so a null relationship throws to the caller
        // instead of being logged.
        ITOMElement source = relationship.getParentElement(), destination = relationship.getChildElement();
        String connectedVia = relationship.getConnectedVia();

        Map<String, Map<String, Object>> tableNamesVsColumnsAndValues = new HashMap<String, Map<String, Object>>();
        try {
            Map<String, Object> primarycolumnNames = new HashMap<String, Object>();
            primarycolumnNames.put("SOURCE", source.getElementID());
            primarycolumnNames.put("DESTINATION", destination.getElementID());

            String foreignKeyColumn = "RELATIONSHIP_ID";
            Map<String, Object> foreignTabColumns = new HashMap<String, Object>();
            foreignTabColumns.put("MODULEID", moduleID);
            // The type is stored twice: RELATIONSHIP_TYPE holds its table ID from RDBDataStore and
            // CONNECTIONTYPE holds the enum's text.
            foreignTabColumns.put("RELATIONSHIP_TYPE", RDBDataStore.getInstance().getRelationshipTypeId(relationship.getRelationshipType()));
            foreignTabColumns.put("CONNECTIONTYPE", relationship.getRelationshipType().toString());
            foreignTabColumns.put("CONNECTEDVIA", connectedVia);
            // Timestamp in epoch milliseconds, taken when the row is built.
            foreignTabColumns.put("LASTUPDATEDTIME", System.currentTimeMillis());

            tableNamesVsColumnsAndValues.put("ITOM_RELATIONSHIPS", primarycolumnNames);
            tableNamesVsColumnsAndValues.put("ITOM_RELATIONSHIP_MODULEMAPPING", foreignTabColumns);

            Map<String, Object> queryRecord = service.getDBHandler().addRecordToPrimaryAndForeignTables("ITOM_RELATIONSHIPS", foreignKeyColumn, "ITOM_RELATIONSHIP_MODULEMAPPING", tableNamesVsColumnsAndValues, service);
            if (!queryRecord.isEmpty()) {
                relationship.setRelationshipID((long) queryRecord.get("RELATIONSHIP_ID"));
                // The key matches the SOURCE_DESTINATION format of
                // getRelationshipVsRelationshipID; parent 12 and child 34 give "12_34".
                service.addOrUpdateRelVsRelIDCache(source.getElementID() + "_" + destination.getElementID(), relationship.getRelationshipID());
                service.addOrUpdateRelIDVsModuleIDListCache(relationship.getRelationshipID(), moduleID);
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while adding relationship and module mapping to the database | Exception Message : {0}", e.getMessage());
        }
        return relationship;
    }

    /**
     * Chooses between update and insert from the service's cached relationship-to-modules map, not
     * by querying the table, so the cache must match the table for the right branch to run. An
     * existing pair is updated by RELATIONSHIP_ID and MODULEID; a new pair is inserted and added
     * to the cache. For example, with cache 7 -> {1} and module 2, a row is inserted and the cache
     * becomes 7 -> {1, 2}. If either ID is -1, neither branch runs.
     */
    public void addOrUpdateRelationshipModuleMapping(long moduleID, ITOMRelationship relationship, RDBService service) {

        Map<String, Object> record = new HashMap<String, Object>();
        long relationshipId = relationship.getRelationshipID();
        try {
            // Checking containsKey first lets the second get run only for a relationship already
            // in the cache.
            boolean isModuleMappingPresent = (service.getRelationshipIDVsModuleIDList().containsKey(relationshipId) && service.getRelationshipIDVsModuleIDList().get(relationshipId).contains(moduleID));

            if (isModuleMappingPresent && relationshipId != -1L && moduleID != -1L) {
                record.put("RELATIONSHIP_TYPE", RDBDataStore.getInstance().getRelationshipTypeId(relationship.getRelationshipType()));
                record.put("CONNECTEDVIA", relationship.getConnectedVia());
                record.put("CONNECTIONTYPE", relationship.getRelationshipType().toString());
                // The update refreshes LASTUPDATEDTIME as well, so it records the latest sync of
                // this pair and not its creation.
                record.put("LASTUPDATEDTIME", System.currentTimeMillis());
                Map<String, Object> criteriaMap = new HashMap<String, Object>();
                criteriaMap.put("RELATIONSHIP_ID", relationshipId);
                criteriaMap.put("MODULEID", moduleID);
                service.getDBHandler().updateRecord("ITOM_RELATIONSHIP_MODULEMAPPING", record, criteriaMap, service);
            } else if (relationshipId != -1L && moduleID != -1L) {
                record.put("RELATIONSHIP_ID", relationshipId);
                record.put("MODULEID", moduleID);
                record.put("RELATIONSHIP_TYPE", RDBDataStore.getInstance().getRelationshipTypeId(relationship.getRelationshipType()));
                record.put("CONNECTEDVIA", relationship.getConnectedVia());
                record.put("CONNECTIONTYPE", relationship.getRelationshipType().toString());
                record.put("LASTUPDATEDTIME", System.currentTimeMillis());
                service.getDBHandler().addRecord("ITOM_RELATIONSHIP_MODULEMAPPING", record, service);
                service.addOrUpdateRelIDVsModuleIDListCache(relationship.getRelationshipID(), moduleID);
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while adding or updating relationship module mapping to the database | Exception Message : {0}", e.getMessage());
        }
    }

    /**
     * Deletes this module's mapping row and cache entry first, then queues the relationship ID in
     * RDBService's shared relationshipsIDsToDelete collection; the relationship row itself is not
     * deleted here.
     */
    public void deleteRelationship(long moduleID, long relID, RDBService service) {
        try {
            deleteRelationshipModuleMapping(moduleID, relID, service);
            // The relationship row itself is queued for later removal
            RDBService.relationshipsIDsToDelete.add(relID);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while deleting relationship from the database | Exception Message : {0}", e.getMessage());
        }
    }

    /**
     * Removes one module's link to a relationship, in the table and then in the cache; if the
     * delete throws, the cache is left as it was because the removal comes after it.
     */
    public void deleteRelationshipModuleMapping(long moduleID, long relID, RDBService service) {
        Map<String, Object> criteriaMap = new HashMap<String, Object>();
        try {
            criteriaMap.put("RELATIONSHIP_ID", relID);
            criteriaMap.put("MODULEID", moduleID);
            service.getDBHandler().deleteRecord("ITOM_RELATIONSHIP_MODULEMAPPING", criteriaMap, service);
            service.removeRelIDVsModuleIDListCache(relID, moduleID);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while deleting relationship module mapping from the database | Exception Message : {0}", e.getMessage());
        }
    }

    /**
     * For each ID, a cached module set of size 1 sends it to deleteRelationship and a larger set
     * removes only this module's mapping. For example, with cache 7 -> {3} and 8 -> {3, 4} for
     * module 3, relationship 7 is queued for removal and only the (8, 3) mapping is deleted. No
     * catch here: an exception from the cache lookup goes to the caller.
     */
    public void deleteRelationships(long moduleId, List<Long> relIDs, RDBService service) {
        for (Long relID : relIDs) {
            // Remove the whole relationship only when this module is its last user
            if (service.getRelationshipIDVsModuleIDList().get(relID).size() == 1) {
                deleteRelationship(moduleId, relID, service);
            } else {
                deleteRelationshipModuleMapping(moduleId, relID, service);
            }
        }
    }

    /**
     * Lists the relationship IDs mapped to one module. Each row's columns are scanned for
     * RELATIONSHIP_ID; a null value leaves the -1 marker and the row is skipped. This method has
     * no catch, so a handler failure reaches the caller.
     */
    public List<Long> getRelationshipIDsForModuleID(long moduleID, RDBService service) {
        List<Long> relationshipIDs = new ArrayList<Long>();
        Map<String, Object> criteriaMap = new HashMap<String, Object>();
        criteriaMap.put("MODULEID", moduleID);
        List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecordWithCriteria("ITOM_RELATIONSHIP_MODULEMAPPING", criteriaMap, service);
        for (Map<String, Object> rowList : queryRecord) {
            long relID = -1L;
            for (Map.Entry<String, Object> column : rowList.entrySet()) {
                if (column.getKey().equals("RELATIONSHIP_ID")) {
                    if (column.getValue() != null) {
                        // Parsed from the text form so the column can come back as any number type
                        // or as a string.
                        relID = Long.parseLong(column.getValue().toString());
                    }
                }
            }
            if (relID != -1L) {
                relationshipIDs.add(relID);
            }

        }
        return relationshipIDs;
    }

    /**
     * Maps each category to its UniqueIdentifier enum from the same ITOM_ELEMENT_IDENTIFIER table
     * used by getCategoryNameVsCategoryID; a row is kept only when both the category and the
     * identifier text name enum constants.
     */
    public Map<ElementCategory, UniqueIdentifier> getCategoryVsUniqueIdentifier(RDBService service) {

        Map<ElementCategory, UniqueIdentifier> toRet = new HashMap<ElementCategory, UniqueIdentifier>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_ELEMENT_IDENTIFIER", service);
            for (Map<String, Object> rowList : queryRecord) {

                ElementCategory category = null;
                UniqueIdentifier identifier = null;
                try {
                    category = ElementCategory.valueOf(rowList.get("ITOMCATEGORY").toString());
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting ElementCategory enum value | Exception Message : {0}", e.getMessage());
                }
                try {
                    identifier = UniqueIdentifier.valueOf(rowList.get("UNIQUEIDENTIFIER").toString());
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting UniqueIdentifier enum value | Exception Message : {0}", e.getMessage());
                }
                if (identifier != null && category != null) {
                    toRet.put(category, identifier);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting category vs unique identifier mapping from ITOM_ELEMENT_IDENTIFIER table | Exception Message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Compiles the REGEX column of each ITOM_ELEMENT_IDENTIFIER row once, so callers can reuse the
     * Pattern for every match. A regex that does not compile throws PatternSyntaxException, which
     * is logged, and the row is skipped.
     */
    public Map<ElementCategory, Pattern> getCategoryVsRegexPattern(RDBService service) {

        Map<ElementCategory, Pattern> toRet = new HashMap<ElementCategory, Pattern>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_ELEMENT_IDENTIFIER", service);
            for (Map<String, Object> rowList : queryRecord) {
                ElementCategory category = null;
                Pattern pattern = null;
                try {
                    category = ElementCategory.valueOf(rowList.get("ITOMCATEGORY").toString());
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting ElementCategory enum value | Exception Message : {0}", e.getMessage());
                }
                try {
                    pattern = Pattern.compile(rowList.get("REGEX").toString());
                } catch (Exception e) {
                    RDBLOGERR.log(Level.SEVERE, "Exception while getting Pattern object | Exception Message : {0}", e.getMessage());
                }

                if (pattern != null && category != null) {
                    toRet.put(category, pattern);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while getting category vs regex pattern mapping from ITOM_ELEMENT_IDENTIFIER table | Exception Message : {0}", e.getMessage());

        }
        return toRet;
    }

    /**
     * Joins the module mapping rows to RELATIONSHIP_TYPE on RELATIONSHIP_TYPE = ID to get each
     * type's PRIORITY. A relationship used by several modules may carry different types, and one
     * value is kept per relationship.
     */
    public Map<Long, String> getRelationshipIDVsConnectionType(RDBService service) {
        Map<Long, String> relationshipMap = new HashMap<>();
        try {
            String[] table = new String[]{"ITOM_RELATIONSHIP_MODULEMAPPING", "RELATIONSHIP_TYPE"};
            TPIModelList<TPIJoinModel> joinList = new TPIModelList<>();
            TPIJoinModel joinModel = new TPIJoinModel("ITOM_RELATIONSHIP_MODULEMAPPING", "RELATIONSHIP_TYPE", new String[]{"RELATIONSHIP_TYPE"}, new String[]{"ID"}, 2);
            joinList.add(joinModel);
            List<Map<String, Object>> queryRecord = service.getDBHandler().joinTablesAndQueryRecord(table, joinList, service);
            for (Map<String, Object> rowList : queryRecord) {
                Long relationshipId = (Long) rowList.get("RELATIONSHIP_ID");
                // This is the mapping row's type ID column, the join key, not the type name.
                String relationshipTypeId = rowList.get("RELATIONSHIP_TYPE").toString();
                String priority = rowList.get("PRIORITY").toString();
                if (relationshipId != null && relationshipTypeId != null && priority != null) {
                    // Value is "<typeId>_<priority>"; the entry with the highest priority wins
                    String newEntry = relationshipTypeId + "_" + priority;
                    // Worked case for relationship 9: a first row with type 3 and priority 10
                    // stores "3_10"; a later row with type 5 and priority 20 replaces it with
                    // "5_20"; a later row of equal priority leaves the stored value as it is.
                    if (relationshipMap.containsKey(relationshipId)) {
                        String existingEntry = relationshipMap.get(relationshipId);
                        // The type ID is numeric, so splitting on "_" leaves the priority as the
                        // second part.
                        String[] parts = existingEntry.split("_");
                        Long existingPriority = Long.parseLong(parts[1]);
                        if (Long.parseLong(priority) > existingPriority) {
                            relationshipMap.put(relationshipId, newEntry);
                        }
                    } else {
                        relationshipMap.put(relationshipId, newEntry);
                    }
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getRelationshipIDVsConnectionType method | Exception message : {0}", e.getMessage());
        }

        return relationshipMap;
    }

    /**
     * Keys TPI_RELATIONSHIP_MAPPING rows as "tpiID_relationshipID"; TPI 4 and relationship 9 give
     * "4_9", mapped to the stored relationship type ID. With duplicate pairs, putIfAbsent keeps
     * the first.
     */
    public Map<String, Long> getTPIIDVsRelationshipID(RDBService service) {
        Map<String, Long> toRet = new HashMap<>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("TPI_RELATIONSHIP_MAPPING", service);
            for (Map<String, Object> rowList : queryRecord) {
                Long tpiID = (Long) rowList.get("TPIID");
                Long relationshipId = (Long) rowList.get("RELATIONSHIP_ID");
                Long relationshipTypeid = (Long) rowList.get("RELATIONSHIP_TYPEID");
                if (tpiID != null && relationshipId != null && relationshipTypeid != null) {
                    toRet.putIfAbsent(tpiID + "_" + relationshipId, relationshipTypeid);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getTPIIDVsRelationshipID method  | Exception message : {0}", e.getMessage());
        }

        return toRet;
    }

    /**
     * Returns the raw TPICISYNCREPORT rows for one TPI ID as the handler gives them; on failure
     * the empty list created above is returned.
     */
    public List<Map<String, Object>> getTPISyncReportData(RDBService service, Long tpiID) {

        List<Map<String, Object>> queryRecord = new ArrayList<>();

        try {
            HashMap<String, Object> criteriaMap = new HashMap<>();
            criteriaMap.put("TPIID", tpiID);
            queryRecord = service.getDBHandler().queryRecordWithCriteria("TPICISYNCREPORT", criteriaMap, service);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getTPISyncReportData method  | Exception message : {0}", e.getMessage());
        }
        return queryRecord;
    }

    /**
     * Reverse of getRelationshipVsRelationshipID: relationship 9 with SOURCE 12 and DESTINATION 34
     * maps to "12_34".
     */
    public Map<Long, String> getrelationshipIDvsParentChildElementId(RDBService service) {
        Map<Long, String> toRet = new HashMap<>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_RELATIONSHIPS", service);
            for (Map<String, Object> rowList : queryRecord) {
                Long relationshipId = (Long) rowList.get("RELATIONSHIP_ID");
                String parentId = rowList.get("SOURCE").toString();
                String childId = rowList.get("DESTINATION").toString();

                if (relationshipId != null && parentId != null && childId != null) {
                    toRet.putIfAbsent(relationshipId, parentId + "_" + childId);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getrelationshipIDvsParentChildElementId method | Exception message : {0}", e.getMessage());
        }
        return toRet;

    }

    /**
     * Keys each resource mapping row as "elementID_applicationID"; element 12 under application 2
     * gives "12_2", mapped to the text of its ELEMENT_APPUNIQUEID.
     */
    public Map<String, String> getElementIDVsApplicationsDetails(RDBService service) {
        Map<String, String> toRet = new HashMap<>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_ELEMENT_RESOURCE_MAPPER", service);
            for (Map<String, Object> rowList : queryRecord) {
                Long elementID = (Long) rowList.get("ELEMENTID");
                Long applicationID = (Long) rowList.get("APPLICATIONID");
                String appUniqueId = rowList.get("ELEMENT_APPUNIQUEID").toString();
                if (elementID != null && applicationID != null && appUniqueId != null) {
                    toRet.putIfAbsent(elementID + "_" + applicationID, appUniqueId);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getElementIDVsApplicationsDetails method | Exception message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Same "elementID_applicationID" key as getElementIDVsApplicationsDetails, mapped to the row's
     * TABLE_NAME; the first row for a key wins.
     */
    public Map<String, String> getElementIDVsApplicationsvsTableDetails(RDBService service) {
        Map<String, String> toRet = new HashMap<>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("ITOM_ELEMENT_RESOURCE_MAPPER", service);
            for (Map<String, Object> rowList : queryRecord) {
                Long elementID = (Long) rowList.get("ELEMENTID");
                Long applicationID = (Long) rowList.get("APPLICATIONID");
                String tableName = rowList.get("TABLE_NAME").toString();
                if (elementID != null && applicationID != null && tableName != null) {
                    toRet.putIfAbsent(elementID + "_" + applicationID, tableName);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getElementIDVsApplicationsvsTableDetails method | Exception message : {0}", e.getMessage());
        }
        return toRet;

    }

    /**
     * Writes the entry's key as ELEMENTID into every TPICISYNCREPORT row whose RESOURCEID equals
     * the entry's value, so the key is an element ID and the value a resource ID.
     */
    public void updateElementIDinTPISyncReport(Map.Entry<Long, Long> unmappedElementIDsInTPISyncReport, RDBService service) {

        try {
            Map<String, Object> rowData = new HashMap<String, Object>();
            TPIModelList<TPICriteriaModel> criteriaList = new TPIModelList<TPICriteriaModel>();
            rowData.put("ELEMENTID", unmappedElementIDsInTPISyncReport.getKey());
            TPICriteriaModel moId_criteria = new TPICriteriaModel("RESOURCEID", unmappedElementIDsInTPISyncReport.getValue(), 0, "and");
            criteriaList.add(moId_criteria);
            service.getDBHandler().updateRecordWithCustomCriteria("TPICISYNCREPORT", rowData, criteriaList, service);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch updateElementIDinTPISyncReport method | Exception message : {0} ", e.getMessage());
        }

    }

    /**
     * Maps each relationship type ID to "TYPE_INVERSEID"; type 3 named LINK with inverse 4 gives
     * "LINK_4". A TYPE that contains underscores yields more than two parts when split on "_".
     */
    public Map<Long, String> getRelationshipTypeMapping(RDBService service) {
        Map<Long, String> toRet = new HashMap<>();
        try {
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecord("RELATIONSHIP_TYPE", service);
            for (Map<String, Object> rowList : queryRecord) {
                Long connectionTypeID = (Long) rowList.get("ID");
                String type = rowList.get("TYPE").toString();
                String inversetypeID = rowList.get("INVERSE_ID").toString();
                if (connectionTypeID != null && type != null && inversetypeID != null) {
                    toRet.putIfAbsent(connectionTypeID, type + "_" + inversetypeID);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getRelationshipTypeMapping method | Exception message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Returns the OPM_RELATIONSHIP_TYPE_ID of each TPI_RELATIONSHIP_TYPE row for the product; the
     * list keeps duplicates and follows the handler's row order.
     */
    public List<Long> getPersistedRelationshipTypes(Long integratedProductID, RDBService service) {
        List<Long> toRet = new ArrayList<>();
        try {

            HashMap<String, Object> criteriaMap = new HashMap<>();
            criteriaMap.put("TPIID", integratedProductID);
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecordWithCriteria("TPI_RELATIONSHIP_TYPE", criteriaMap, service);
            for (Map<String, Object> rowList : queryRecord) {
                Long typeID = (Long) rowList.get("OPM_RELATIONSHIP_TYPE_ID");
                if (typeID != null) {
                    toRet.add(typeID);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getPersistedRelationshipTypes method | Exception message : {0}", e.getMessage());
        }
        return toRet;

    }

    /**
     * Maps each stored relationship type ID of the product to "tpiTypeID_tpiInverseID"; unlike
     * most lookups here it uses put, so a later row for the same type ID wins.
     */
    public Map<Long, String> getOPMRelTypeIDvsTPIRelTypeID(Long integratedproductID, RDBService service) {
        Map<Long, String> toRet = new HashMap<>();
        try {
            HashMap<String, Object> criteriaMap = new HashMap<>();
            criteriaMap.put("TPIID", integratedproductID);
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecordWithCriteria("TPI_RELATIONSHIP_TYPE", criteriaMap, service);
            for (Map<String, Object> rowList : queryRecord) {
                Long typeID = (Long) rowList.get("OPM_RELATIONSHIP_TYPE_ID");
                String tpiTypeID = rowList.get("TPIRELATIONSHIP_TYPE_ID").toString();
                String tpiInverseTypeID = rowList.get("TPI_INVERSE_ID").toString();
                if (typeID != null && tpiTypeID != null && tpiInverseTypeID != null) {
                    toRet.put(typeID, tpiTypeID + "_" + tpiInverseTypeID);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getOPMRelIDvsTPIRelID method | Exception message : {0}", e.getMessage());
        }
        return toRet;
    }

    /**
     * Adds one TPI_RELATIONSHIP_TYPE row linking a stored relationship type ID to the product's
     * type ID and its inverse; the values are filled only when both TPI strings are present.
     */
    public void addTPIRelationshipTypeMapping(Long tpiID, long opm_relID, String tpi_relID, String inverse_ID, RDBService service) {
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            if (tpi_relID != null && inverse_ID != null) {
                record.put("TPIID", tpiID);
                record.put("OPM_RELATIONSHIP_TYPE_ID", opm_relID);
                record.put("TPIRELATIONSHIP_TYPE_ID", tpi_relID);
                record.put("TPI_INVERSE_ID", inverse_ID);
            }
            service.getDBHandler().addRecord("TPI_RELATIONSHIP_TYPE", record, service);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while adding addTPIRelationshipTypeMapping Database | Exception Message : {0}", e.getMessage());
        }

    }

    /**
     * Adds one TPI_RELATIONSHIP_MAPPING row linking a relationship to the product's own
     * relationship ID, with EXISTING_IN_TPI set to false and the current time in milliseconds. The
     * values are filled only when the TPI ID and the relationship ID are present.
     */
    public void addTPIRelationshipMapping(Long tpiID, Long relationshipID, Long rdbRelationshipTypeID, RDBService service, String relID) {
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            if (tpiID != null && relationshipID != null) {
                record.put("TPIID", tpiID);
                record.put("RELATIONSHIP_ID", relationshipID);
                record.put("RELATIONSHIP_TYPEID", rdbRelationshipTypeID);
                record.put("TPI_RELATIONSHIPID", relID);
                record.put("EXISTING_IN_TPI", false);
                record.put("LASTUPDATEDTIME", System.currentTimeMillis());

            }
            service.getDBHandler().addRecord("TPI_RELATIONSHIP_MAPPING", record, service);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while adding addTPIRelationshipTypeMapping Database | Exception Message : {0}", e.getMessage());
        }
    }

    /**
     * Deletes the mapping rows that match both the TPI ID and the product's relationship ID.
     */
    public void deleteRelationshipfromTPI(Long tpiID, String relID, RDBService service) {
        Map<String, Object> criteriaMap = new HashMap<String, Object>();
        try {
            criteriaMap.put("TPIID", tpiID);
            criteriaMap.put("TPI_RELATIONSHIPID", relID);
            service.getDBHandler().deleteRecord("TPI_RELATIONSHIP_MAPPING", criteriaMap, service);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while  deleteRelationshipfromTPI from the database | Exception Message : {0}", e.getMessage());
        }

    }

    /**
     * Returns two maps keyed by RELATIONSHIP_ID under the fixed keys "opmRelIDvsTPIRelID" and
     * "opmRelIDvsopmRelTypeID"; a row missing one value still adds to the other map. Both maps are
     * added only after the loop, so a failure during the read returns an outer map without either
     * key.
     */
    public Map<String, Map<Long, Long>> getOPMRelIDvsTPIRelID(Long integratedproductID, RDBService service) {
        Map<String, Map<Long, Long>> toRet = new HashMap<>();
        try {
            Map<Long, Long> opmRelIDvsTPIRelID = new HashMap<>();
            Map<Long, Long> opmRelIDvsopmRelTypeID = new HashMap<>();
            HashMap<String, Object> criteriaMap = new HashMap<>();
            criteriaMap.put("TPIID", integratedproductID);
            List<Map<String, Object>> queryRecord = service.getDBHandler().queryRecordWithCriteria("TPI_RELATIONSHIP_MAPPING", criteriaMap, service);
            for (Map<String, Object> rowList : queryRecord) {
                Long opmRelID = (Long) rowList.get("RELATIONSHIP_ID");
                Long tpiRelId = (Long) rowList.get("TPI_RELATIONSHIPID");
                Long opmRelTypeId = (Long) rowList.get("RELATIONSHIP_TYPEID");
                if (opmRelID != null && tpiRelId != null) {
                    opmRelIDvsTPIRelID.put(opmRelID, tpiRelId);
                }
                if (opmRelID != null && opmRelTypeId != null) {
                    opmRelIDvsopmRelTypeID.put(opmRelID, opmRelTypeId);
                }
            }
            toRet.put("opmRelIDvsTPIRelID", opmRelIDvsTPIRelID);
            toRet.put("opmRelIDvsopmRelTypeID", opmRelIDvsopmRelTypeID);
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getOPMRelIDvsTPIRelID method | Exception message : {0}", e.getMessage());
        }

        return toRet;
    }

    /**
     * Maps each element ID to its category name as text by joining ITOM_ELEMENTS to
     * ITOM_ELEMENT_IDENTIFIER; a later row for the same element replaces the earlier name.
     */
    public Map<Long, String> getElementIDvsCategory(RDBService service) {
        Map<Long, String> elementvsCategory = new HashMap<>();
        try {
            String[] table = new String[]{"ITOM_ELEMENTS", "ITOM_ELEMENT_IDENTIFIER"};
            TPIModelList<TPIJoinModel> joinList = new TPIModelList<>();
            TPIJoinModel joinModel = new TPIJoinModel("ITOM_ELEMENTS", "ITOM_ELEMENT_IDENTIFIER", new String[]{"ITOMCATEGORYIDENTIFIER"}, new String[]{"ID"}, 2);
            joinList.add(joinModel);
            List<Map<String, Object>> queryRecord = service.getDBHandler().joinTablesAndQueryRecord(table, joinList, service);
            for (Map<String, Object> rowList : queryRecord) {
                Long elementid = (Long) rowList.get("ELEMENTID");
                String itomcategory = rowList.get("ITOMCATEGORY").toString();
                if (elementid != null && itomcategory != null) {
                    elementvsCategory.put(elementid, itomcategory);
                }
            }
        } catch (Exception e) {
            RDBLOGERR.log(Level.SEVERE, "Exception while fetch getRelationshipIDVsConnectionType method | Exception message : {0}", e.getMessage());
        }

        return elementvsCategory;
    }

    /**
     * Finds an element by exact name. Since AND binds tighter than OR, the WHERE clause reads name
     * AND (first branch OR second branch). The first branch covers element types other than
     * APM_MONITORS and needs the element's UniqueIdentifier to appear among those of elements of
     * the same type. The second covers the remaining types and needs the element's category
     * identifier to equal categoryId, the only place that parameter is bound.
     */
    public Long getElementId(String elementName, long categoryId, RDBService service) {
        String query = "SELECT e.ElementID FROM ITOM_ELEMENT_DETAILS d JOIN ITOM_ELEMENTS e ON d.ELEMENTID = e.ElementID JOIN ITOM_ELEMENT_IDENTIFIER i ON e.ItomcategoryIdentifier = i.ID WHERE d.ELEMENTNAME = ? AND ( e.ElementtypeID IN (SELECT TYPEID FROM ITOM_ELEMENT_TYPE WHERE ELEMENTTYPE NOT IN ('APM_MONITORS')) AND i.UniqueIdentifier IN ( SELECT i2.UniqueIdentifier FROM ITOM_ELEMENTS e2 JOIN ITOM_ELEMENT_IDENTIFIER i2 ON e2.ItomcategoryIdentifier = i2.ID WHERE e2.ElementtypeID = e.ElementtypeID ) OR e.ElementtypeID NOT IN (SELECT TYPEID FROM ITOM_ELEMENT_TYPE WHERE ELEMENTTYPE NOT IN ('APM_MONITORS')) AND e.ItomcategoryIdentifier = ?)";
        List<Object> params = new ArrayList<>();
        // Parameters bind in order to the two placeholders: the name first, then the category ID.
        params.add(elementName);
        params.add(categoryId);
        List<Map<String, Object>> queryRecord = service.getDBHandler().getQueryOutput(query, params, service);
        // Without an ORDER BY, the first row among several matches is whichever the database
        // returns first; when there is no match, null is returned, so callers must handle a null
        // Long.
        if (queryRecord != null && !queryRecord.isEmpty()) {
            return (Long) queryRecord.get(0).get("ELEMENTID");
        }
        return null;
    }
}
