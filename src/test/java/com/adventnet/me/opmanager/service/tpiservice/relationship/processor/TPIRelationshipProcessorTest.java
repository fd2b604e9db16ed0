/*
 * Runs TPIRelationshipProcessor against a fresh schema and a local service desk stub, checking
 * which relationships reach the desk and which mappings are stored. setUp stores web01, db01 and
 * the APM monitor orders, plus two LAYER2 relationships from web01. It also writes sync report
 * rows that give web01 and db01 their CIs. The anonymous host supplies the product-to-TPI map, the
 * SDPService for each product, and the APM monitor's CI. The tests read the desk's relationships
 * of web01's CI 9001, keyed as childCI_typeID, and the stored pairs of local and desk relationship
 * IDs.
 */
package com.adventnet.me.opmanager.service.tpiservice.relationship.processor;

import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ElementCategory.APPLICATION;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ElementCategory.SERVER;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication.APM;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication.OPM;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMElementType.APM_MONITORS;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMElementType.DEVICE;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMRelationshipType.CONNECTEDTO;
import static com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMRelationshipType.DEPENDSON;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.service.tpiservice.TestDatabase;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ElementCategory;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMElementType;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMRelationshipType;
import com.adventnet.me.opmanager.service.tpiservice.dao.RDBDao;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPICISyncReportHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.RDBSchedulerInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.rdb.ITOMElement;
import com.adventnet.me.opmanager.service.tpiservice.rdb.ITOMRelationship;
import com.adventnet.me.opmanager.service.tpiservice.service.RDBService;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import servicedesk.ServiceDeskStub;

class TPIRelationshipProcessorTest {

    /**
     * TPI 7 is the SDPOP product's ID; sync report rows and relationship mappings are stored under
     * it.
     */
    private static final long TPI_ID = 7L;
    private static final long LAYER2 = 1L;

    private final RDBDao dao = RDBDao.getInstance();
    private TestDatabase database;
    private ServiceDeskStub serviceDesk;
    private RDBService rdbService;
    private SDPService sdpService;
    private ITOMElement web;
    private ITOMElement db;
    private long webToDb;
    private long webToOrders;
    /**
     * Mutable so a test can add a second product before syncing.
     */
    private final Map<String, Long> products = new HashMap<>(Map.of("SDPOP", TPI_ID));

    /**
     * The host's scheduler: one service desk, and the CI of the APM monitor with resource 501.
     */
    private final RDBSchedulerInterface host = new RDBSchedulerInterface() {
        public Map<String, Long> integratedTPIProductID() {
            return products;
        }

        public Map<String, Object> integratedProductServiceClass() {
            return new HashMap<>(Map.of("SDPOP", sdpService));
        }

        // An APM entry is always returned; it is empty unless resource 501 is asked for.
        public Map<ITOMApplication, Map<Object, Object>> appUniqueIDtoCIIDConversion(Map<ITOMApplication, Set<Long>> unmapped) {
            Map<Object, Object> apmCIs = new HashMap<>();
            if (unmapped.getOrDefault(APM, Set.of()).contains(501L)) {
                apmCIs.put(501L, 9003L);
            }
            return Map.of(APM, apmCIs);
        }
    };

    @BeforeEach
    void setUp() throws Exception {
        database = new TestDatabase();
        serviceDesk = ServiceDeskStub.start(0);
        rdbService = new RDBService(database.handler(), "OpManager");
        // The stub's URL and a test auth key go into the service desk's settings under TPI 7.
        sdpService = new SDPService(new TPISettings(TPI_ID, "111", Map.of("url", serviceDesk.url(), "authKey", "test-key")), database.handler());
        web = element("web01", DEVICE, 101, SERVER, OPM);
        db = element("db01", DEVICE, 102, SERVER, OPM);
        ITOMElement orders = element("orders", APM_MONITORS, 501, APPLICATION, APM);
        // web01's CI is stored with its element ID.
        ci("101", "9001", web.getElementID());
        // db01's CI is known only by its resource ID; orders' CI only to the host.
        ci("102", "9002", null);
        // Both relationships go under LAYER2 with a null interface.
        webToDb = relate(web, db, DEPENDSON);
        webToOrders = relate(web, orders, CONNECTEDTO);
    }

    @AfterEach
    void tearDown() throws Exception {
        // The stub is stopped before the schema is dropped.
        serviceDesk.stop();
        database.close();
    }

    private ITOMElement element(String name, ITOMElementType type, long resourceID, ElementCategory category, ITOMApplication application) {
        return dao.addElementAndDetails(new ITOMElement(name, type, "Linux", resourceID, category, application), rdbService);
    }

    private void ci(String resourceID, String ciID, Long elementID) {
        ci(resourceID, ciID, elementID, sdpService);
    }

    private void ci(String resourceID, String ciID, Long elementID, SDPService service) {
        // A successful ADD records the CI in the sync report of the given service's TPI.
        TPICISyncReportHandler.getInstance().updateCISyncRecord(resourceID, "ci-" + ciID, ciID, "Server", TPICISyncReportHandler.CI_Action.ADD, true, null, elementID, null, "1", "ManagedObject", service);
    }

    private long relate(ITOMElement parent, ITOMElement child, ITOMRelationshipType type) {
        return dao.addRelationshipAndModuleMapping(LAYER2, new ITOMRelationship(parent, child, type, null), rdbService).getRelationshipID();
    }

    private void sync() {
        // A new processor runs for each sync.
        new TPIRelationshipProcessor().processRDBvsTPIData(host, rdbService);
    }

    private Map<Long, Long> storedServiceDeskIDs() {
        // The map under "opmRelIDvsTPIRelID" pairs each stored relationship ID with the desk's
        // relationship ID.
        return dao.getOPMRelIDvsTPIRelID(TPI_ID, rdbService).get("opmRelIDvsTPIRelID");
    }

    private Map<String, String> serviceDeskRelationshipsOfWeb() throws Exception {
        // Maps each of CI 9001's desk relationships, keyed childCI_typeID, to the desk's
        // relationship ID.
        return sdpService.getRelationships("9001");
    }

    @Test
    void mapsEachMatchingRelationshipTypeOnce() {
        sync();
        // The second run must find every type already mapped.
        sync();
        // Depends on, Used by and Connected to match; the service desk's Runs on and Runs do not.
        assertEquals(Map.of(1L, "101_102", 2L, "102_101", 3L, "103_103"), dao.getOPMRelTypeIDvsTPIRelTypeID(TPI_ID, rdbService));
        // One row per matched type, even after two runs.
        assertEquals(3, rdbService.getDBHandler().queryRecord("TPI_RELATIONSHIP_TYPE", rdbService).size());
    }

    @Test
    void addsTheStoredRelationshipsWithTheirMappedTypes() throws Exception {
        sync();
        Map<String, String> added = serviceDeskRelationshipsOfWeb();
        // Depends on reaches the desk as type 101 and Connected to as type 103.
        assertEquals(Set.of("9002_101", "9003_103"), added.keySet());
        assertEquals(Map.of(webToDb, Long.valueOf(added.get("9002_101")), webToOrders, Long.valueOf(added.get("9003_103"))), storedServiceDeskIDs());
        // The CI known only by resource ID now has db01's element ID in the sync report.
        assertEquals(db.getElementID(), rdbService.getDBHandler().queryRecordWithCriteria("TPICISYNCREPORT", Map.of("RESOURCEID", 102L), rdbService).get(0).get("ELEMENTID"));
    }

    @Test
    void theServiceDeskGetsTheCIsOfItsOwnSyncReportWhenAnotherProductIsSyncedFirst() throws Exception {
        // "OTHER" comes first in the products map; its sync report gives the same resources other CIs.
        products.put("OTHER", 8L);
        SDPService other = new SDPService(new TPISettings(8L, "111", Map.of()), database.handler());
        // TPI 8's rows give resources 101 and 102 the CIs 8001 and 8002; the desk's relationships
        // must still use 9001 and 9002.
        ci("101", "8001", web.getElementID(), other);
        ci("102", "8002", null, other);
        sync();
        assertEquals(Set.of("9002_101", "9003_103"), serviceDeskRelationshipsOfWeb().keySet());
    }

    @Test
    void updateLeavesTheServiceDeskAloneUntilARelationshipTypeChangesThere() throws Exception {
        sync();
        Map<String, String> added = serviceDeskRelationshipsOfWeb();
        sync();
        // A sync with nothing changed leaves the desk's relationships and their IDs as they were.
        assertEquals(added, serviceDeskRelationshipsOfWeb());

        // Someone makes web01 -> db01 "Connected to" on the service desk.
        sdpService.deleteRelationship(added.get("9002_101"), "9001", "");
        JSONObject retyped = new JSONObject().put("parent_ci", new JSONObject().put("id", 9001)).put("child_ci", new JSONObject().put("id", 9002)).put("type", new JSONObject().put("id", "103"));
        sdpService.addRelationship(new JSONObject().put("ci_relationships", new JSONArray().put(retyped)), "9001");
        // The sync re-adds web01 -> db01 with its mapped type 101 under a new desk ID, and the
        // retyped entry is gone. The untouched web01 -> orders relationship keeps its desk ID.
        sync();
        Map<String, String> restored = serviceDeskRelationshipsOfWeb();
        assertEquals(Set.of("9002_101", "9003_103"), restored.keySet());
        assertEquals(added.get("9003_103"), restored.get("9003_103"));
        // The stored mapping follows the new desk ID.
        assertEquals(Map.of(webToDb, Long.valueOf(restored.get("9002_101")), webToOrders, Long.valueOf(restored.get("9003_103"))), storedServiceDeskIDs());
    }

    @Test
    void deletesARelationshipThatNoModuleUsesAnyMore() throws Exception {
        sync();
        // Removing webToDb from its only module queues it, so the next sync deletes it from the
        // desk and drops its mapping.
        dao.deleteRelationships(LAYER2, List.of(webToDb), rdbService);
        sync();
        assertEquals(Set.of("9003_103"), serviceDeskRelationshipsOfWeb().keySet());
        assertEquals(Set.of(webToOrders), storedServiceDeskIDs().keySet());
    }

    @Test
    void aRelationshipAlreadyGoneFromTheServiceDeskStillLosesItsMapping() throws Exception {
        sync();
        // The desk entry is removed first, so the sync has nothing to delete on the desk but must
        // still drop the stored mapping.
        sdpService.deleteRelationship(serviceDeskRelationshipsOfWeb().get("9002_101"), "9001", "");
        dao.deleteRelationships(LAYER2, List.of(webToDb), rdbService);
        sync();
        assertEquals(Set.of("9003_103"), serviceDeskRelationshipsOfWeb().keySet());
        assertEquals(Set.of(webToOrders), storedServiceDeskIDs().keySet());
    }

    @Test
    void aRefusedAddStoresNoMapping() throws Exception {
        // Depends on is mapped to a type that the service desk does not list.
        dao.addTPIRelationshipTypeMapping(TPI_ID, 1L, "999", "998", rdbService);
        sync();
        assertEquals(Set.of("9003_103"), serviceDeskRelationshipsOfWeb().keySet());
        // The refused add leaves no stored ID, while web01 -> orders is added as usual.
        assertEquals(Set.of(webToOrders), storedServiceDeskIDs().keySet());
    }

    @Test
    void aRelationshipToAnElementWithoutCIIsSkipped() throws Exception {
        // mail01 has resource 103 but no sync report row, so it has no CI.
        relate(web, element("mail01", DEVICE, 103, SERVER, OPM), DEPENDSON);
        // An element without a resource ID has no application entry at all.
        relate(web, element("switch01", DEVICE, 0, SERVER, OPM), CONNECTEDTO);
        // Neither new relationship reaches the desk or gets a stored mapping, while the two from
        // setUp still do.
        sync();
        assertEquals(Set.of("9002_101", "9003_103"), serviceDeskRelationshipsOfWeb().keySet());
        assertEquals(Set.of(webToDb, webToOrders), storedServiceDeskIDs().keySet());
    }
}
