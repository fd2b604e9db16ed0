/*
 * The host's part, as one short example: it stores a few elements and relationships of two
 * modules, records their CI sync outcomes, runs the relationship sync as the host's scheduler, and
 * prints what the service desk then holds and the CI sync report.
 * Usage: java RelationshipSyncExample <JDBC URL of the applied schema> <service desk URL>
 */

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

import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication;
import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMModule;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.RDBDao;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPICISyncReportHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.DBHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.RDBSchedulerInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.rdb.ITOMElement;
import com.adventnet.me.opmanager.service.tpiservice.rdb.ITOMRelationship;
import com.adventnet.me.opmanager.service.tpiservice.relationship.processor.TPIRelationshipProcessor;
import com.adventnet.me.opmanager.service.tpiservice.service.RDBService;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationshipSyncExample {

    /**
     * The same ID goes into the service desk's TPISettings and into the scheduler's "SDPOP" entry,
     * so both name one TPI.
     */
    private static final long SERVICE_DESK_TPI_ID = 1L;
    /**
     * The services log every step at INFO; the example shows warnings and errors only.
     */
    private static final Logger SERVICE_LOGS = Logger.getLogger("com.adventnet.opmanager");

    public static void main(String[] args) throws Exception {
        // The TPI debug logger sits under this name and sets no level of its own, so it takes
        // WARNING from here. Its FINE and FINER messages are then dropped along with the services'
        // INFO.
        SERVICE_LOGS.setLevel(Level.WARNING);
        // args[0] is the JDBC URL; run with no arguments, this line throws
        // ArrayIndexOutOfBoundsException before anything is written.
        DBHandler dbHandler = new DBHandler(args[0]);
        // Construction reads the lookup tables and both relationship caches, so the schema and its
        // seed rows must exist before this line.
        RDBService rdbService = new RDBService(dbHandler, TPIConstants.SupportedProducts.OpManager.toString());
        // Asset permission "111" sets the third flag, which allows deleting CIs, and deleteCIAuto
        // is "true". Every service desk call goes to args[1] followed by "/cmdb".
        SDPService sdpService = new SDPService(new TPISettings(SERVICE_DESK_TPI_ID, "111", Map.of("url", args[1], "authKey", "example-key", "deleteCIAuto", "true")), dbHandler);
        RDBDao dao = RDBDao.getInstance();
        // Module name to ID; the mappings below pass these IDs to say which module reports each
        // relationship.
        Map<ITOMModule, Long> modules = dao.getModuleNamevsModuleID(rdbService);

        // The numbers 101, 102 and 501 are matched further down: 101 and 102 by the sync records'
        // first argument, and 501 by the scheduler's conversion for APM.
        ITOMElement web = dao.addElementAndDetails(new ITOMElement("web01", DEVICE, "Linux", 101, SERVER, OPM), rdbService);
        ITOMElement db = dao.addElementAndDetails(new ITOMElement("db01", DEVICE, "Linux", 102, SERVER, OPM), rdbService);
        ITOMElement orders = dao.addElementAndDetails(new ITOMElement("orders", APM_MONITORS, "HTTP", 501, APPLICATION, APM), rdbService);
        // The layer 2 map sees web01 and db01 connected; the application map sees web01 depend on
        // db01, which wins by priority, and the orders monitor depend on web01.
        ITOMRelationship webToDb = dao.addRelationshipAndModuleMapping(modules.get(LAYER2_MAP), new ITOMRelationship(web, db, CONNECTEDTO, "eth0"), rdbService);
        // Given the ID of the layer 2 relationship between the same two elements, so the
        // application map's mapping is recorded against that relationship rather than a new one.
        ITOMRelationship webDependsOnDb = new ITOMRelationship(web, db, DEPENDSON, null);
        webDependsOnDb.setRelationshipID(webToDb.getRelationshipID());
        dao.addOrUpdateRelationshipModuleMapping(modules.get(APPLICATION_MAP), webDependsOnDb, rdbService);
        // The orders monitor has no sync record, so the CI for this relationship's parent is left
        // to the scheduler's conversion.
        dao.addRelationshipAndModuleMapping(modules.get(APPLICATION_MAP), new ITOMRelationship(orders, web, DEPENDSON, null), rdbService);

        // The host synced web01 and db01 as CIs; the orders monitor's CI is known to the host only.
        TPICISyncReportHandler report = TPICISyncReportHandler.getInstance();
        // "101" matches a key of the devices map printed below, and "9001" is one of the CIs
        // queried afterwards. web.getElementID() ties the record to the element stored above.
        report.updateCISyncRecord("101", "web01", "9001", "Server", TPICISyncReportHandler.CI_Action.ADD, true, null, web.getElementID(), null, "1", "ManagedObject", sdpService);
        report.updateCISyncRecord("102", "db01", "9002", "Server", TPICISyncReportHandler.CI_Action.ADD, true, null, db.getElementID(), null, "1", "ManagedObject", sdpService);
        // A failed ADD with no CI ID and no element; "103" has no entry in the devices map below.
        report.updateCISyncRecord("103", "mail01", null, null, TPICISyncReportHandler.CI_Action.ADD, false, "No CI type for mail servers", null, null, "1", "ManagedObject", sdpService);

        RDBSchedulerInterface scheduler = new RDBSchedulerInterface() {
            public Map<String, Long> integratedTPIProductID() {
                // A fresh HashMap rather than the Map.of value, because the processor casts the
                // result to HashMap and an immutable map would fail that cast.
                return new HashMap<>(Map.of("SDPOP", SERVICE_DESK_TPI_ID));
            }

            public Map<String, Object> integratedProductServiceClass() {
                return new HashMap<>(Map.of("SDPOP", sdpService));
            }

            // Returns CI 9003 for 501 only when 501 is listed as unmapped under APM. Any other
            // call gets an empty APM map and no OPM entry.
            public Map<ITOMApplication, Map<Object, Object>> appUniqueIDtoCIIDConversion(Map<ITOMApplication, Set<Long>> unmapped) {
                Map<Object, Object> apmCIs = new HashMap<>();
                if (unmapped.getOrDefault(APM, Set.of()).contains(501L)) {
                    apmCIs.put(501L, 9003L);
                }
                return Map.of(APM, apmCIs);
            }
        };
        // One sync pass, run as the host's scheduler would run it, over the relationships and sync
        // records stored above.
        new TPIRelationshipProcessor().processRDBvsTPIData(scheduler, rdbService);

        System.out.println("Relationships on the service desk (child CI _ type -> relationship ID):");
        // Each listing is a GET to the service desk; a non-2xx answer raises TPIException, which
        // ends main.
        for (String ciId : new String[]{"9001", "9002", "9003"}) {
            System.out.println("  CI " + ciId + ": " + sdpService.getRelationships(ciId));
        }
        // Keyed like the sync records' first argument: "104" has an entry here but no record,
        // while "103" has a record but no entry.
        Map<String, Map<String, Object>> devices = new HashMap<>();
        devices.put("101", new HashMap<>(Map.of("DISPLAYNAME", "Web server", "NAME", "web01", "CATEGORY", "Server")));
        devices.put("102", new HashMap<>(Map.of("DISPLAYNAME", "Database server", "NAME", "db01", "CATEGORY", "Server")));
        devices.put("104", new HashMap<>(Map.of("DISPLAYNAME", "Printer", "NAME", "printer01", "CATEGORY", "Printer")));
        System.out.println("CI sync report:");
        // Combines the sync records stored above with the devices map, then prints the result with
        // an indent of 2.
        System.out.println(report.getCISyncReportData(devices, "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, sdpService).toString(2));
    }
}
