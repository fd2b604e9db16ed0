/*
 * Exercises RDBDao against a fresh database schema for each test. It covers elements with their
 * per-application details and resource mappings, relationships with their module mappings, the
 * lookup tables the schema script seeds, and element lookup by name. Each test builds an
 * RDBService over the schema's handler and passes it to every DAO call. That lets the DAO's rows
 * be checked against the service's in-memory maps, and against a second service loaded afresh from
 * the same schema. The queue of relationship IDs to delete is static on RDBService, so its state
 * carries from one test to the next unless cleared.
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ElementCategory.APPLICATION;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ElementCategory.SERVER;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication.APM;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication.OPM;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMElementType.APM_MONITORS;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMElementType.DEVICE;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMModule.APPLICATION_MAP;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMModule.LAYER2_MAP;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMRelationshipType.CONNECTEDTO;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMRelationshipType.DEPENDSON;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMRelationshipType.USEDBY;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.UniqueIdentifier.IPADDRESS;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.UniqueIdentifier.NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.service.tpiservice.TestDatabase;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ElementCategory;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMElementType;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMRelationshipType;
import com.adventnet.me.opmanager.service.tpiservice.rdb.ITOMElement;
import com.adventnet.me.opmanager.service.tpiservice.rdb.ITOMRelationship;
import com.adventnet.me.opmanager.service.tpiservice.service.RDBService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RDBDaoTest {

    /**
     * Module IDs as the seeded RELATIONSHIP_MODULES rows give them: the lookup test expects
     * LAYER2_MAP at 1 and APPLICATION_MAP at 2.
     */
    private static final long LAYER2 = 1L;
    private static final long APPLICATION_MAP_ID = 2L;

    /**
     * One DAO serves every test; the state under test lives in the per-test schema and service.
     */
    private final RDBDao dao = RDBDao.getInstance();
    private TestDatabase database;
    private RDBService service;

    @BeforeEach
    void setUp() throws Exception {
        // A new schema per test keeps generated IDs and row counts, such as the two mapper rows
        // expected below, independent of other tests; tearDown drops it.
        database = new TestDatabase();
        service = new RDBService(database.handler(), "OpManager");
        // Without this, an ID queued by an earlier test could make the contains checks in the
        // relationship test pass or fail wrongly.
        RDBService.relationshipsIDsToDelete.clear();
    }

    @AfterEach
    void tearDown() throws Exception {
        database.close();
    }

    /**
     * Every element is stored with OS "Linux"; the returned element is expected to carry its
     * generated ID.
     */
    private ITOMElement element(String name, ITOMElementType type, long resourceID, ElementCategory category, ITOMApplication application) {
        return dao.addElementAndDetails(new ITOMElement(name, type, "Linux", resourceID, category, application), service);
    }

    /**
     * Every relationship is stored with interface "eth0" under the given module, and the returned
     * one carries its relationship ID.
     */
    private ITOMRelationship relate(long moduleID, ITOMElement parent, ITOMElement child, ITOMRelationshipType type) {
        return dao.addRelationshipAndModuleMapping(moduleID, new ITOMRelationship(parent, child, type, "eth0"), service);
    }

    /**
     * Counts all rows of a table, used to show that repeated or skipped mappings add no rows.
     */
    private int count(String table) {
        return service.getDBHandler().queryRecord(table, service).size();
    }

    @Test
    void storesAnElementWithItsDetailsAndResourceMappings() {
        ITOMElement web = element("web01", DEVICE, 101, SERVER, OPM);
        long id = web.getElementID();
        assertTrue(id > 0);
        // Details for APM give the same element a second application and a second resource
        // mapping. OPM is application 1 and APM is 2, so the details map keys are
        // elementID_applicationID, with the resource ID as text.
        dao.addElementDetails(id, new ITOMElement("web01-apm", DEVICE, "Linux", 501, SERVER, APM), service);
        assertEquals(Set.of(1L, 2L), dao.getElementIDVsApplications(service).get(id));
        assertEquals(Map.of(id + "_1", "101", id + "_2", "501"), dao.getElementIDVsApplicationsDetails(service));

        // Checking twice with resource 102 must replace OPM's mapping once and add nothing, so the
        // table stays at 2 rows, one per application.
        web.setResourceID(102);
        dao.checkAndAddResourceIdMapping(id, web, service);
        dao.checkAndAddResourceIdMapping(id, web, service);
        assertEquals(Map.of(id + "_1", "102", id + "_2", "501"), dao.getElementIDVsApplicationsDetails(service));
        assertEquals(2, count("ITOM_ELEMENT_RESOURCE_MAPPER"));

        web.setElementName("web01.example.com");
        web.setResourceID(103);
        // The update is expected to rewrite the OPM row's name and resource ID (103) while leaving
        // the element's application set {1, 2} intact.
        dao.updateElementDetails(web, service);
        // Only the OPM details row takes the new name; the APM row keeps its application.
        assertEquals("web01.example.com", service.getDBHandler().queryRecordWithCriteria("ITOM_ELEMENT_DETAILS", Map.of("ELEMENTID", id, "APPLICATIONID", 1L), service).get(0).get("ELEMENTNAME"));
        assertEquals(Set.of(1L, 2L), dao.getElementIDVsApplications(service).get(id));
        assertEquals("103", dao.getElementIDVsApplicationsDetails(service).get(id + "_1"));

        // An element without a resource ID gets no mapping.
        assertTrue(element("db01", DEVICE, -5, SERVER, OPM).getElementID() > id);
        // Still two mapper rows: resource -5 added none, though db01 got a larger element ID than
        // web01.
        assertEquals(2, count("ITOM_ELEMENT_RESOURCE_MAPPER"));
    }

    @Test
    void storesRelationshipsPerModuleAndQueuesTheOnesNoModuleUses() {
        ITOMElement web = element("web01", DEVICE, 101, SERVER, OPM), db = element("db01", DEVICE, 102, SERVER, OPM);
        ITOMRelationship relationship = relate(LAYER2, web, db, CONNECTEDTO);
        long relID = relationship.getRelationshipID();
        assertTrue(relID > 0);
        // The service keys relationship IDs by "parentElementID_childElementID".
        assertEquals(relID, service.getRelationshipVsRelationshipID().get(web.getElementID() + "_" + db.getElementID()));
        assertEquals(Set.of(LAYER2), service.getRelationshipIDVsModuleIDList().get(relID));

        // The first call maps the relationship into the application map with CONNECTEDTO. The
        // second call has the same ID but DEPENDSON, and updates that module's row rather than
        // adding one, so the count stays at one row per module.
        dao.addOrUpdateRelationshipModuleMapping(APPLICATION_MAP_ID, relationship, service);
        ITOMRelationship retyped = new ITOMRelationship(web, db, DEPENDSON, "eth1");
        retyped.setRelationshipID(relID);
        dao.addOrUpdateRelationshipModuleMapping(APPLICATION_MAP_ID, retyped, service);
        assertEquals(List.of(relID), dao.getRelationshipIDsForModuleID(APPLICATION_MAP_ID, service));
        assertEquals(2, count("ITOM_RELATIONSHIP_MODULEMAPPING"));
        // The update gave the application map's row DEPENDSON, whose priority beats CONNECTEDTO.
        assertEquals("1_3", dao.getRelationshipIDVsConnectionType(service).get(relID));
        assertEquals(Set.of(LAYER2, APPLICATION_MAP_ID), service.getRelationshipIDVsModuleIDList().get(relID));
        // A service loaded from the database must rebuild the same maps, so the DAO must have
        // stored what it put in memory.
        RDBService reloaded = new RDBService(database.handler(), "OpManager");
        assertEquals(service.getRelationshipIDVsModuleIDList(), reloaded.getRelationshipIDVsModuleIDList());
        assertEquals(service.getRelationshipVsRelationshipID(), reloaded.getRelationshipVsRelationshipID());

        // Removing the relationship from LAYER2 leaves it in the application map, so it is not
        // queued. Removing it from its last module queues it, yet its parent_child pair stays
        // readable.
        dao.deleteRelationships(LAYER2, List.of(relID), service);
        assertEquals(List.of(), dao.getRelationshipIDsForModuleID(LAYER2, service));
        assertFalse(RDBService.relationshipsIDsToDelete.contains(relID));
        dao.deleteRelationships(APPLICATION_MAP_ID, List.of(relID), service);
        assertEquals(List.of(), dao.getRelationshipIDsForModuleID(APPLICATION_MAP_ID, service));
        assertTrue(RDBService.relationshipsIDsToDelete.contains(relID));
        assertEquals(Map.of(relID, web.getElementID() + "_" + db.getElementID()), dao.getrelationshipIDvsParentChildElementId(service));
    }

    @Test
    void readsTheLookupTablesAndTheStoredElements() {
        // These values come from rows that rdb-schema.sql seeds into each new schema.
        assertEquals(Map.of(LAYER2_MAP, 1L, APPLICATION_MAP, 2L), dao.getModuleNamevsModuleID(service));
        assertEquals(Map.of(DEVICE, 1L, APM_MONITORS, 2L), dao.getElementTypeVsTypeID(service));
        assertEquals(Map.of(OPM, 1L, APM, 2L), dao.getApplicationNamevsApplicationID(service));
        assertEquals(Map.of(SERVER, 1L, APPLICATION, 2L), dao.getCategoryNameVsCategoryID(service));
        assertEquals(Map.of(SERVER, IPADDRESS, APPLICATION, NAME), dao.getCategoryVsUniqueIdentifier(service));
        // The SERVER pattern is only checked to match a dotted IPv4 address in full.
        assertTrue(dao.getCategoryVsRegexPattern(service).get(SERVER).matcher("10.0.0.1").matches());
        assertEquals(Map.of(DEPENDSON, 1L, USEDBY, 2L, CONNECTEDTO, 3L), dao.getRelationTypeVsRelationTypeID(service));

        ITOMElement web = element("web01", DEVICE, 101, SERVER, OPM), orders = element("orders", APM_MONITORS, 501, APPLICATION, APM);
        long webID = web.getElementID(), ordersID = orders.getElementID();
        // Stored elements group by category, then by name.
        assertEquals(Map.of(SERVER, Map.of("web01", webID), APPLICATION, Map.of("orders", ordersID)), dao.getCategoryVsElement(service));
        assertEquals(Map.of(webID, "web01", ordersID, "orders"), dao.getElementIDVsElementName(service));
        assertEquals(Map.of(webID, Set.of(1L), ordersID, Set.of(2L)), dao.getElementIDVsApplications(service));

        // orders is the parent and web01 the child, so the pair reads ordersID_webID.
        long relID = relate(APPLICATION_MAP_ID, orders, web, DEPENDSON).getRelationshipID();
        assertEquals(Map.of(relID, "1_3"), dao.getRelationshipIDVsConnectionType(service));
        assertEquals(Map.of(relID, ordersID + "_" + webID), dao.getrelationshipIDvsParentChildElementId(service));
    }

    @Test
    void findsAnElementByNameWithTheCategoryDecidingOnlyForAPMMonitors() {
        long webID = element("web01", DEVICE, 101, SERVER, OPM).getElementID();
        long ordersID = element("orders", APM_MONITORS, 501, APPLICATION, APM).getElementID();
        // With ID 2, both the SERVER device web01 and the APM monitor orders resolve. With ID 1
        // only orders fails to resolve, and an unknown name gives null either way.
        assertEquals(webID, dao.getElementId("web01", 2L, service));
        assertEquals(ordersID, dao.getElementId("orders", 2L, service));
        assertNull(dao.getElementId("orders", 1L, service));
        assertNull(dao.getElementId("mail01", 1L, service));
    }

    @Test
    void theHighestPriorityKeepsItsTypeWhateverModuleCameFirst() {
        ITOMElement web = element("web01", DEVICE, 101, SERVER, OPM), db = element("db01", DEVICE, 102, SERVER, OPM);
        // Here DEPENDSON comes first under the application map and CONNECTEDTO second under LAYER2
        // with a null interface, the reverse of the relationship test's order.
        ITOMRelationship relationship = relate(APPLICATION_MAP_ID, web, db, DEPENDSON);
        ITOMRelationship connected = new ITOMRelationship(web, db, CONNECTEDTO, null);
        connected.setRelationshipID(relationship.getRelationshipID());
        dao.addOrUpdateRelationshipModuleMapping(LAYER2, connected, service);
        assertEquals(Map.of(relationship.getRelationshipID(), "1_3"), dao.getRelationshipIDVsConnectionType(service));
    }

    @Test
    void lookupRowsWithANullOrUnknownNameAreSkipped() {
        // A HashMap is used because Map.of rejects null values.
        Map<String, Object> unnamedModule = new HashMap<>();
        unnamedModule.put("MODULEID", 3L);
        unnamedModule.put("MODULE", null);
        // Rows go in straight through the handler: a module with a null name, an application name
        // the DAO does not map, and a cleared REGEX on identifier row 2.
        service.getDBHandler().addRecord("RELATIONSHIP_MODULES", unnamedModule, service);
        service.getDBHandler().addRecord("ITOM_APPLICATIONS", Map.of("APPLICATIONID", 3L, "APPLICATION", "NCM"), service);
        // singletonMap is used because Map.of rejects the null value.
        service.getDBHandler().updateRecord("ITOM_ELEMENT_IDENTIFIER", Collections.singletonMap("REGEX", null), Map.of("ID", 2L), service);

        assertEquals(Map.of(LAYER2_MAP, 1L, APPLICATION_MAP, 2L), dao.getModuleNamevsModuleID(service));
        assertEquals(Map.of(OPM, 1L, APM, 2L), dao.getApplicationNamevsApplicationID(service));
        // Clearing REGEX drops APPLICATION from the pattern map but not from the unique identifier
        // map.
        assertEquals(Set.of(SERVER), dao.getCategoryVsRegexPattern(service).keySet());
        assertEquals(Map.of(SERVER, IPADDRESS, APPLICATION, NAME), dao.getCategoryVsUniqueIdentifier(service));
    }
}
