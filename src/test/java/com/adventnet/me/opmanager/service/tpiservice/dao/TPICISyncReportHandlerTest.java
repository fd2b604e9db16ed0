/*
 * Exercises TPICISyncReportHandler's sync report table against a fresh schema. It checks how ADD,
 * UPDATE and DELETE outcomes insert, update or archive the one active row per TPI and resource,
 * how CI details are read back, which incomplete outcomes are dropped, and how the report JSON is
 * built. Each TPIService carries settings whose TPI ID, asset permission string and deleteCIAuto
 * flag the tests vary, while all services share the schema's handler. getCiDetailsFromDB returns
 * strings, so a missing ADDEDTIME reads as "null" and presence reads as "true" or "false".
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import static com.adventnet.me.opmanager.service.tpiservice.dao.TPICISyncReportHandler.CI_Action.ADD;
import static com.adventnet.me.opmanager.service.tpiservice.dao.TPICISyncReportHandler.CI_Action.DELETE;
import static com.adventnet.me.opmanager.service.tpiservice.dao.TPICISyncReportHandler.CI_Action.UPDATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.me.opmanager.service.tpiservice.TestDatabase;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPICISyncReportHandler.CI_Action;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TPICISyncReportHandlerTest {

    /**
     * One handler instance serves every test; the state under test is in the per-test schema.
     */
    private final TPICISyncReportHandler handler = TPICISyncReportHandler.getInstance();
    private TestDatabase database;
    private TPIService service;

    @BeforeEach
    void setUp() throws Exception {
        database = new TestDatabase();
        // TPI 7 with permission "111" and deleteCIAuto "true" is the setting under which a DELETE
        // marks its row deleted.
        service = service(7L, "111", "true");
    }

    @AfterEach
    void tearDown() throws Exception {
        database.close();
    }

    private TPIService service(long tpiID, String assetPermission, String deleteCIAuto) {
        return new TPIService(new TPISettings(tpiID, assetPermission, Map.of("deleteCIAuto", deleteCIAuto)), database.handler());
    }

    private void record(TPIService service, String resourceId, String ciId, CI_Action action, Boolean isSuccess, String message) {
        // Every outcome here uses CI name "ci-" plus the CI ID, type Server, element 11 and the
        // same trailing arguments; only resource, CI, action, result and message vary.
        handler.updateCISyncRecord(resourceId, "ci-" + ciId, ciId, "Server", action, isSuccess, message, 11L, null, "1", "ManagedObject", service);
    }

    private Map<String, Object> row(String ciId) {
        // Takes the first row for a CI ID; in these tests each CI ID belongs to one row.
        return service.getDBHandler().queryRecordWithCriteria("TPICISYNCREPORT", Map.of("CIID", ciId), service).get(0);
    }

    private int rowCount() {
        return service.getDBHandler().queryRecord("TPICISYNCREPORT", service).size();
    }

    @Test
    void addAndUpdateKeepOneRowPerResourceAndClearAddedTimeWhenTheCIChanges() {
        record(service, "101", "9001", ADD, true, null);
        // ADD sets ADDEDTIME on the row.
        String addedTime = handler.getCiDetailsFromDB("101", service).get("ADDEDTIME");
        assertNotEquals("null", addedTime);
        record(service, "101", "9001", UPDATE, true, null);
        // An UPDATE with the same CI (9001) keeps ADDEDTIME unchanged.
        assertEquals(addedTime, handler.getCiDetailsFromDB("101", service).get("ADDEDTIME"));
        record(service, "101", "9002", UPDATE, true, null);
        // An UPDATE that brings a new CI (9002) clears ADDEDTIME.
        assertEquals("null", handler.getCiDetailsFromDB("101", service).get("ADDEDTIME"));
        record(service, "101", "9003", ADD, true, null);
        // The next ADD (9003) sets ADDEDTIME again on the same row.
        assertNotEquals("null", handler.getCiDetailsFromDB("101", service).get("ADDEDTIME"));
        // Four outcomes on resource 101 still leave a single row.
        assertEquals(1, rowCount());

        // An UPDATE with no row inserts one without ADDEDTIME.
        record(service, "102", "9004", UPDATE, false, "CI locked");
        assertEquals("null", handler.getCiDetailsFromDB("102", service).get("ADDEDTIME"));
        assertEquals(2, rowCount());
    }

    @Test
    void ciDetailsComeFromTheNewestRowOfTheTPIAndResource() {
        // Rows of TPI 8 for the same resource must not be read by TPI 7. A row inserted with
        // LASTUPDATEDTIME a minute ahead must win over TPI 7's ADD row.
        TPIService otherTPI = service(8L, "111", "true");
        record(service, "101", "9001", ADD, true, null);
        record(otherTPI, "101", "8001", ADD, true, null);
        Map<String, Object> newer = new HashMap<>(Map.of("TPIID", 7L, "RESOURCEID", 101L, "CIID", "9009", "CITYPE", "Server", "CINAME", "web01", "LASTUPDATEDTIME", System.currentTimeMillis() + 60000));
        service.getDBHandler().addRecord("TPICISYNCREPORT", newer, service);

        // The newer row was inserted without ADDEDTIME, so it reads "null".
        assertEquals(Map.of("CIID", "9009", "CITYPE", "Server", "CINAME", "web01", "ADDEDTIME", "null", "ISRECORDPRESENT", "true"), handler.getCiDetailsFromDB("101", service));
        assertEquals("8001", handler.getCiDetailsFromDB("101", otherTPI).get("CIID"));
        // Resource 102 has no row at all.
        assertEquals("false", handler.getCiDetailsFromDB("102", service).get("ISRECORDPRESENT"));
    }

    @Test
    void deleteArchivesTheRowAndMarksItDeletedOnlyWithPermissionAndAutoDelete() {
        record(service, "101", "9001", ADD, true, null);
        record(service, "101", "9001", DELETE, true, null);
        // Permission "110" or deleteCIAuto "false" is each enough to stop DELETE from marking the
        // row deleted or recording its result.
        TPIService withoutPermission = service(7L, "110", "true"), withoutAutoDelete = service(7L, "111", "false");
        record(withoutPermission, "102", "9002", ADD, true, null);
        record(withoutPermission, "102", "9002", DELETE, true, null);
        record(withoutAutoDelete, "103", "9003", ADD, true, null);
        record(withoutAutoDelete, "103", "9003", DELETE, true, null);

        // With both, the row is archived, its RESOURCEID is set to -1, and ISDELETED and ISSUCCESS
        // are true.
        assertEquals(List.of(-1L, true, true, true), List.of(row("9001").get("RESOURCEID"), row("9001").get("ISARCHIVED"), row("9001").get("ISDELETED"), row("9001").get("ISSUCCESS")));
        for (String ciId : List.of("9002", "9003")) {
            // Without either, the row is still archived with RESOURCEID -1, but ISDELETED stays
            // false.
            assertEquals(List.of(-1L, true, false), List.of(row(ciId).get("RESOURCEID"), row(ciId).get("ISARCHIVED"), row(ciId).get("ISDELETED")));
            assertEquals(null, row(ciId).get("ISSUCCESS"));
        }
        // The archived row no longer counts for its resource, so a new ADD inserts a fresh row.
        assertEquals("false", handler.getCiDetailsFromDB("101", service).get("ISRECORDPRESENT"));
        record(service, "101", "9005", ADD, true, null);
        // Four rows: the three archived ones and the fresh one for resource 101.
        assertEquals(4, rowCount());
    }

    @Test
    void outcomesWithoutResourceNameOrResultOrASuccessWithoutCIChangeNothing() {
        // A null or empty resource ID, a missing CI name, a null result, or a success lacking its
        // CI ID or type each leave the table empty.
        handler.updateCISyncRecord(null, "web01", "9001", "Server", ADD, true, null, 11L, null, "1", "ManagedObject", service);
        handler.updateCISyncRecord("", "web01", "9001", "Server", ADD, true, null, 11L, null, "1", "ManagedObject", service);
        handler.updateCISyncRecord("101", null, "9001", "Server", ADD, true, null, 11L, null, "1", "ManagedObject", service);
        handler.updateCISyncRecord("101", "web01", "9001", "Server", ADD, null, null, 11L, null, "1", "ManagedObject", service);
        handler.updateCISyncRecord("101", "web01", null, "Server", ADD, true, null, 11L, null, "1", "ManagedObject", service);
        handler.updateCISyncRecord("101", "web01", "9001", null, ADD, true, null, 11L, null, "1", "ManagedObject", service);
        assertEquals(0, rowCount());
        // A failure may come without CI ID and type.
        handler.updateCISyncRecord("101", "web01", null, null, ADD, false, "No CI type", 11L, null, "1", "ManagedObject", service);
        // A failure with no CI ID and no CI type is still stored.
        assertEquals(1, rowCount());
    }

    @Test
    void reportHasAnEntryPerOutcomeThenTheDevicesNotSynced() throws Exception {
        record(service, "101", "9001", ADD, true, null);
        // The pauses keep the outcomes' times a few milliseconds apart.
        Thread.sleep(5);
        record(service, "102", "9002", UPDATE, false, "CI locked");
        Thread.sleep(5);
        record(service, "103", "9003", ADD, true, null);
        record(service, "103", "9003", DELETE, true, null);
        // A DELETE without permission for resource 104, which has no earlier row, adds no report
        // entry: the report holds just four.
        record(service(7L, "110", "true"), "104", "9004", DELETE, true, null);
        Map<String, Map<String, Object>> devices = new HashMap<>();
        // Device 101 has a synced row. Device 105 has none and becomes the "not synced" entry,
        // whose ciId field holds that status.
        devices.put("101", new HashMap<>(Map.of("DISPLAYNAME", "Web 01", "NAME", "web01", "CATEGORY", "Server")));
        devices.put("105", new HashMap<>(Map.of("DISPLAYNAME", "Mail 01", "NAME", "mail01", "CATEGORY", "Server")));

        // Each entry's time is its mSeconds formatted with this pattern and locale, as the check
        // below repeats.
        JSONArray report = handler.getCISyncReportData(devices, "yyyy-MM-dd HH:mm", Locale.ENGLISH, service);
        Map<String, JSONObject> byCIID = new HashMap<>();
        report.forEach(entry -> byCIID.put(((JSONObject) entry).getString("ciId"), (JSONObject) entry));
        assertEquals(4, report.length());

        JSONObject added = byCIID.get("9001");
        assertEquals(List.of("Success", "Add", "Web 01", "web01"), List.of(added.get("status"), added.get("action"), added.get("OPM_deviceName"), added.get("moName")));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(new Date(added.getLong("mSeconds"))), added.get("time"));
        // A success carries no message key.
        assertFalse(added.has("message"));
        JSONObject updated = byCIID.get("9002");
        // Resource 102 is not in the devices map, so its device name is empty.
        assertEquals(List.of("Error", "Update", "CI locked", ""), List.of(updated.get("status"), updated.get("action"), updated.get("message"), updated.get("OPM_deviceName")));
        // The deleted CI reports moId "-1", its archived row's resource ID.
        assertEquals(List.of("Success", "Delete", "-1"), List.of(byCIID.get("9003").get("status"), byCIID.get("9003").get("action"), byCIID.get("9003").get("moId")));
        JSONObject notSynced = byCIID.get("not synced");
        assertEquals(List.of("not synced", "105", "Mail 01"), List.of(notSynced.get("status"), notSynced.get("moId"), notSynced.get("OPM_deviceName")));
    }
}
