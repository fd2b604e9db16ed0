/*
 * Keeps in-memory mappings between local relationship types and relationships and their
 * counterparts on an external service, and uses them to push relationship adds, updates and
 * deletes to that service when the product key is "SDPOP". The initialize methods load these maps
 * through RDBDao, using static state on TPIRelationshipProcessor (rdbService, integratedProductID,
 * tpiService, elementIDvsCIID). They must run before the convert and sync methods, which read the
 * maps. Each sync path resolves parent and child element IDs to CI IDs, asks the service what
 * already links that pair via getRelationshipstoSDPOP, then adds, deletes or re-adds on the
 * service and records or removes the ID mapping through RDBDao.
 */
package com.adventnet.me.opmanager.service.tpiservice.relationship.processor;

import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.RDBDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are stateful: the three HashMap fields are only ever put into, so re-running
 * initializeRelationshipTypeMapping keeps old keys, while the null-initialised fields are replaced
 * wholesale by their initialize methods.
 */
public class TPIRelationshipTypesProcessor {

    /**
     * Raw DAO result keyed by local relationship type ID, each value shaped
     * "<typeName>_<inverseID>". It stays null until initializeRelationshipTypeMapping runs.
     */
    private Map<Long,String> relationshipTypesCache  = null;
    private Map<Long,String> rdbRelationshipIDvsType = new HashMap<>();
    /**
     * Keyed by the display name from ITOMRelationshipType, which is what
     * SDPOPConnectionTypeConversion compares with the service's type "name" field.
     */
    private Map<String,Long> rdbRelationshipTypevsID = new HashMap<>();
    private Map<Long,Long>   rdbRelTypeIDvsInverseID = new HashMap<>();
    /**
     * Local type IDs that already have a stored type mapping; reloaded at the start of every
     * SDPOPConnectionTypeConversion call.
     */
    private List<Long> persistedRelationshipType     = null;

    /**
     * Local relationship type ID to a stored string whose first underscore-separated part is the
     * service type ID; read only through convertOPMRelTypeIDtoTPIRelID.
     */
    private Map<Long, String> opmRelTypeIDvstpiRelTypeID = null;
    /**
     * Local relationship ID to the service relationship ID stored for it; update and delete
     * compare against it to decide whether the service copy matches.
     */
    private Map<Long, Long> opmRelIDvstpiRelID           = null;
    private Map<Long, Long> opmRelIDvsopmRelTypeID       = null;


    private final static Logger RDBLOGOUT = Logger.getLogger("com.adventnet.opmanager.tpilogout");
    private final static Logger RDBLOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");


    /**
     * Splits each cached value on "_". For key 3 with value "<name>_7", rdbRelationshipIDvsType
     * gets 3→"<name>", rdbRelTypeIDvsInverseID gets 3→7, and the display name for "<name>" maps to
     * 3. Any exception (null DAO result, unknown name, no second segment, non-numeric inverse) is
     * logged and ends the loop, so entries already processed stay while later ones are never
     * loaded.
     */
    public void initializeRelationshipTypeMapping() throws Exception {

        try{
            relationshipTypesCache=RDBDao.getInstance().getRelationshipTypeMapping(TPIRelationshipProcessor.rdbService);
            for(Map.Entry<Long,String> entry: relationshipTypesCache.entrySet())
            {
                Long relationshipID=entry.getKey();
                String[] typevsInverseID=entry.getValue().split("_");
                // This put runs before the name lookup, so if fromName fails for an entry,
                // rdbRelationshipIDvsType holds one more key than the other two maps.
                rdbRelationshipIDvsType.put(relationshipID,typevsInverseID[0]);
                String displayName= RDBConstants.ITOMRelationshipType.fromName(typevsInverseID[0]).getDisplayName();
                rdbRelationshipTypevsID.put(displayName,relationshipID);
                rdbRelTypeIDvsInverseID.put(relationshipID, Long.parseLong(typevsInverseID[1]));

            }
            RDBLOGOUT.log(Level.INFO,"rdbRelationshipIDvsType: {0}",rdbRelationshipIDvsType);
            RDBLOGOUT.log(Level.INFO,"rdbRelTypeIDvsInverseID:  {0}",rdbRelTypeIDvsInverseID);

        }
        catch (Exception e){
            RDBLOGERR.log(Level.INFO,"Exception found in initializeRelationshipTypeMapping :: {0}",e.getMessage());
        }
    }

    /**
     * No try block here: a DAO exception goes to the caller. Within SDPOPConnectionTypeConversion
     * it is caught and aborts that whole conversion.
     */
    public void initializepersistedRelationshipType(){
        this.persistedRelationshipType=RDBDao.getInstance().getPersistedRelationshipTypes(TPIRelationshipProcessor.integratedProductID,TPIRelationshipProcessor.rdbService);
        RDBLOGOUT.log(Level.INFO,"persistedRelationshipType: {0}",persistedRelationshipType);
    }

    public void initializeOPMRelTypeIDvsTPIRelTypeID(){

        // Replaces the previous map outright; it remains null if never called, and the convert
        // method then catches the resulting exception and returns null.
        opmRelTypeIDvstpiRelTypeID = RDBDao.getInstance().getOPMRelTypeIDvsTPIRelTypeID(TPIRelationshipProcessor.integratedProductID, TPIRelationshipProcessor.rdbService);
    }

    public void initializeOPMRelIDvsTPIRelID(){

        // Both maps come from one DAO call under fixed string keys. If a key is absent, its field
        // becomes null and later lookups on it throw.
        Map<String,Map<Long,Long>> relationshipData=RDBDao.getInstance().getOPMRelIDvsTPIRelID(TPIRelationshipProcessor.integratedProductID,TPIRelationshipProcessor.rdbService);
        opmRelIDvstpiRelID=relationshipData.get("opmRelIDvsTPIRelID");
        opmRelIDvsopmRelTypeID=relationshipData.get("opmRelIDvsopmRelTypeID");
    }

    /**
     * The entry key selects the product and its value is the product ID stored with each new type
     * mapping; any key other than "SDPOP" does nothing.
     */
    public void connectionTypeMapping(Map.Entry<String, Long> entry) throws TPIException {

        RDBLOGOUT.log(Level.INFO,"connectionTypeMapping ................");
        RDBLOGOUT.log(Level.INFO,"product Name: {0}",entry.getKey());
        if (entry.getKey().equals("SDPOP")) {
            SDPOPConnectionTypeConversion(entry);
        }
    }

    /**
     * Fetches the service's relationship types and records a type mapping for each one whose name
     * matches a local display name and whose local type is not yet persisted.
     */
    private void SDPOPConnectionTypeConversion(Map.Entry<String, Long> entry){

        try{
            RDBLOGOUT.log(Level.INFO," SDPOPConnectionTypeConversion ::::::::::");
            RDBLOGOUT.log(Level.INFO,"rdbRelationshipIDvsType : {0}",rdbRelationshipIDvsType);
            // Refreshing first means types mapped by an earlier run are skipped at the persisted
            // check below.
            this.initializepersistedRelationshipType();

            JSONObject input = new JSONObject();
            JSONObject listInfo = new JSONObject();
            // The request body is {"list_info":{"row_count":100}}.
            listInfo.put("row_count",100);
            input.put("list_info", listInfo);

            SDPService sdpService = (SDPService) TPIRelationshipProcessor.tpiService;

            JSONArray sdpRelTypes = sdpService.getRelationshipTypes(input);
            for (Object relTypeObj : sdpRelTypes) {
                JSONObject relObj = (JSONObject) relTypeObj;
                String sdpRelTypeName = relObj.has("name") ? relObj.getString("name") : "";
                if (rdbRelationshipTypevsID.containsKey(sdpRelTypeName)) {
                    String tpi_relID = relObj.has("id") ? relObj.getString("id"):null;
                    // The inverse type's id is read as an int and turned into a string, while the
                    // type's own id is read with getString. Any JSON access error jumps to the
                    // catch and ends the whole loop.
                    String inverse_ID = relObj.has("inverse_type") ? String.valueOf(relObj.getJSONObject("inverse_type").getInt("id")):null;
                    Long opm_relID = rdbRelationshipTypevsID.get(sdpRelTypeName);
                    // persistedRelationshipType is not updated inside this loop, so if two service
                    // types share a matching name both are passed to the DAO.
                    if(opm_relID!=null && tpi_relID!=null && inverse_ID!=null && !persistedRelationshipType.contains(opm_relID)){
                        RDBDao.getInstance().addTPIRelationshipTypeMapping(entry.getValue(),opm_relID,tpi_relID,inverse_ID,TPIRelationshipProcessor.rdbService);
                    }
                }
            }

        }
        catch (Exception e) {
            RDBLOGERR.log(Level.INFO,"Exception found while fetching connection Type for SDPOP :: {0}",e.getMessage());
        }
    }

    /**
     * Returns the part before the first "_" of the stored value, e.g. "45_46" gives "45". It
     * returns null when the type has no mapping, or when the map is still null, since that
     * exception is caught and logged.
     */
    public String convertOPMRelTypeIDtoTPIRelID(Long opmRelTypeID){

        String tpiRelID = null;

        try{
            if(opmRelTypeIDvstpiRelTypeID.containsKey(opmRelTypeID)) {
                String tpiTypeIDvsInverseID = opmRelTypeIDvstpiRelTypeID.get(opmRelTypeID);
                String[] parts = tpiTypeIDvsInverseID.split("_");
                tpiRelID = parts[0];
            }

        }catch(Exception e){
            RDBLOGERR.log(Level.INFO,"Exception found in convertConnectionTypetoTPIRelID: {0}",e.getMessage());
        }
        return tpiRelID;

    }

    /**
     * Returns the stored service relationship ID, or null if the relationship has no mapping or
     * the map was never loaded.
     */
    public Long convertOPMRelIDtoTPIRelID(Long opmRelID){

        Long tpiRelID = null;

        try{

            if(opmRelIDvstpiRelID.containsKey(opmRelID)){
                tpiRelID = opmRelIDvstpiRelID.get(opmRelID);
            }

        }catch (Exception e){
            RDBLOGERR.log(Level.INFO,"Exception found in convertElementIDtoCIID:  {0}",e.getMessage());
        }
        return tpiRelID;

    }

    /**
     * Only the "SDPOP" key is handled; other products are ignored.
     */
    public void addRelationshipstoTPI(Map<Long,Long> relationshipsToAdd, Map<Long,String> relationshipIDvsParentChildElementId, Map.Entry<String,Long> tpiProductInfo) throws TPIException {

        if(tpiProductInfo.getKey().equals("SDPOP")){
            addRelationshiptoSDPOP(relationshipsToAdd,relationshipIDvsParentChildElementId);
        }
    }

    /**
     * Each entry is local relationship ID → local relationship type ID. A missing parent/child
     * string or a non-numeric element ID throws out of the method with no catch, so the remaining
     * entries are not processed.
     */
    public void addRelationshiptoSDPOP(Map<Long,Long> relationshipsToAdd, Map<Long,String> relationshipIDvsParentChildElementId) throws TPIException {
        RDBLOGOUT.log(Level.INFO,"addRelationshipstoSDPOP list : {0}",relationshipsToAdd);
        SDPService sdpService = (SDPService) TPIRelationshipProcessor.tpiService;
        String parentvsChildID = null;
        String[] parentchildID = null;
        Long parentCIID = null;
        Long childCIID  = null;
        String tpiRelTypeID = null;
        String result = null;
        String relID = null;
        boolean isRelTypeSame = false;
        for(Map.Entry<Long,Long>entry:relationshipsToAdd.entrySet()){

            parentvsChildID = relationshipIDvsParentChildElementId.get(entry.getKey());
            // The stored value is "<parentElementID>_<childElementID>", e.g. "10_20", and each
            // side is mapped to a CI ID through elementIDvsCIID.
            parentchildID=parentvsChildID.split("_");
            parentCIID = TPIRelationshipProcessor.elementIDvsCIID.get(Long.parseLong(parentchildID[0]));
            childCIID = TPIRelationshipProcessor.elementIDvsCIID.get(Long.parseLong(parentchildID[1]));
            tpiRelTypeID = convertOPMRelTypeIDtoTPIRelID(entry.getValue());

            RDBLOGOUT.log(Level.INFO,"parentCIID: {0}",parentCIID);
            RDBLOGOUT.log(Level.INFO,"childCIID: {0}",childCIID);
            RDBLOGOUT.log(Level.INFO,"tpiRelTypeID: {0}",tpiRelTypeID);

            // Entries whose parent, child or type has no mapping are skipped, apart from the log
            // lines above.
            if(parentCIID !=null && childCIID !=null && tpiRelTypeID !=null) {

                relID = null;
                isRelTypeSame=false;
                // A result such as "501: true" splits on ":" into relID "501" and isRelTypeSame
                // true. A null result leaves relID null.
                result = getRelationshipstoSDPOP(parentCIID,childCIID,tpiRelTypeID,entry);
                if(result==null)
                {
                    relID = result;
                }
                else {
                    String[] parts = result.split(":");
                    relID = parts[0].trim();
                    isRelTypeSame = Boolean.parseBoolean(parts[1].trim());
                }

                RDBLOGOUT.log(Level.INFO,"relID: {0}",relID);
                RDBLOGOUT.log(Level.INFO,"isRelTypeSame: {0}",isRelTypeSame);

                // Three outcomes: a relationship with the wanted type already exists, so only the
                // mapping is stored; one exists with another type, so it is deleted and re-added
                // with the wanted type, but only if the delete returns non-null; or none exists,
                // so it is added.
                if (relID != null && isRelTypeSame) {
                    RDBDao.getInstance().addTPIRelationshipMapping(TPIRelationshipProcessor.integratedProductID,entry.getKey(),entry.getValue(), TPIRelationshipProcessor.rdbService,relID);
                }
                else if (relID != null && !isRelTypeSame){
                    String returnRelID = sdpService.deleteRelationship(relID,parentCIID.toString(),"");
                    RDBLOGOUT.log(Level.INFO,"returnRelID : {0}",returnRelID);
                    if (returnRelID != null) {
                        addRelationshipstoSDPOP(parentCIID, childCIID, tpiRelTypeID, entry);
                    }
                }
                else if (relID == null) {
                    addRelationshipstoSDPOP(parentCIID, childCIID, tpiRelTypeID, entry);
                }
            }
        }
    }

    // Returns "<relID>: <isRelTypeSame>" for an existing parent/child relationship in SDP, or null if none exists
    public String getRelationshipstoSDPOP(Long parentCIID, Long childCIID, String tpiRelTypeID, Map.Entry<Long, Long> entry) throws TPIException {
        // Service keys are "<childCIID>_<typeID>". relID takes the value of the last key in
        // iteration order whose child part matches. isRelTypeSame becomes true if any key matches
        // both child and type. For keys "20_5"→"900" and "20_7"→"901" with type "5", isRelTypeSame
        // is true, and relID is whichever of the two comes last.
        String relID = null;
        boolean isRelTypeSame = false;
        try {
            SDPService sdpService = (SDPService) TPIRelationshipProcessor.tpiService;
            Map<String, String> getapiresponse = sdpService.getRelationships(parentCIID.toString());
            RDBLOGOUT.log(Level.INFO, "getapiresponse: {0}", getapiresponse);
            if (getapiresponse.size() > 0) {
                for (Map.Entry<String, String> getrelationship : getapiresponse.entrySet()) {
                    String[] childCIIDvsRelTypeID = getrelationship.getKey().split("_");
                    // A non-numeric child part throws NumberFormatException, which the
                    // TPIException catch below does not handle, so it reaches the caller.
                    if (childCIID.equals(Long.parseLong(childCIIDvsRelTypeID[0]))) {
                        relID = getrelationship.getValue();
                    }
                    if (getrelationship.getKey().equals(childCIID.toString() + "_" + tpiRelTypeID)) {
                        isRelTypeSame = true;
                    }
                }
            }
            RDBLOGOUT.log(Level.INFO,"getapiresponse RelID : {0}  Is same RelationshipType : {1}",new Object[]{relID,isRelTypeSame});
        }
        catch (TPIException e) {
            RDBLOGOUT.log(Level.INFO, "SDPOP GET RELATIONSHIP SYNC --- ERROR : {0}", e.getMessage());
        }
        return relID == null ? relID : relID+": "+isRelTypeSame;
    }

    /**
     * Sends {"ci_relationships":[{"parent_ci":{"id":p},"child_ci":{"id":c},"type":{"id":t}}]} for
     * the parent CI. entry is used only to store the local IDs with the new service ID.
     */
    public void addRelationshipstoSDPOP(Long parentCIID, Long childCIID, String tpiRelTypeID, Map.Entry<Long,Long> entry) throws TPIException {

        SDPService sdpService = (SDPService) TPIRelationshipProcessor.tpiService;
        JSONObject relationship = new JSONObject();
        relationship.put("parent_ci", getJSONObject("id",parentCIID));
        relationship.put("child_ci" , getJSONObject("id",childCIID));
        relationship.put("type"     , getJSONObject("id",tpiRelTypeID));

        JSONArray relArray = new JSONArray();
        relArray.put(relationship);
        JSONObject outputJson = getJSONObject("ci_relationships", relArray);
        String responsecontent = sdpService.addRelationship(outputJson, parentCIID.toString());
        // A response body that is not valid JSON makes this constructor throw, and the exception
        // leaves the method.
        JSONObject response = new JSONObject(responsecontent);
        RDBLOGOUT.log(Level.INFO, "add relationship response:  {0}", responsecontent);
        String errMsg = null;
        String relID  = null;
        if (response != null && !response.isEmpty()) {
            // Success means the first element of a response_status array has status "success"; its
            // "id" becomes the new service relationship ID.
            if (response.has("response_status") && (response.get("response_status") instanceof JSONArray) && response.getJSONArray("response_status").getJSONObject(0).getString("status").equalsIgnoreCase("success")) {
                JSONObject relObj = response.getJSONArray("response_status").getJSONObject(0);
                relID = relObj.has("id") ? relObj.getString("id"):null;
            }
            else if (response.has("response_status") && (response.get("response_status") instanceof JSONArray) && response.getJSONArray("response_status").getJSONObject(0).getString("status").equalsIgnoreCase("failed")) {
                // On "failed", the first message text is only logged and nothing is stored. Other
                // statuses, or a response_status that is not an array, also store nothing.
                errMsg = response.has("response_status") ? response.getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("message") : "";
                RDBLOGOUT.log(Level.INFO, "SDP RELATIONSHIP SYNC --- ERROR : {0}", errMsg);
            }
        }
        // A mapping is written only when the service returned an ID, so a failed add leaves no
        // stored row.
        if(relID!=null){
            RDBDao.getInstance().addTPIRelationshipMapping(TPIRelationshipProcessor.integratedProductID,entry.getKey(),entry.getValue(), TPIRelationshipProcessor.rdbService,relID);
        }

    }


    /**
     * Returns {} when key or value is null, e.g. getJSONObject("id", null) gives {}. Otherwise it
     * returns a one-entry object such as {"id":12}.
     */
    public static JSONObject getJSONObject(String key, Object value) {
        JSONObject retObj = new JSONObject();
        if (key != null && value != null) {
            return retObj.put(key, value);
        }
        return retObj;
    }

    /**
     * Only the "SDPOP" key is handled; other products are ignored.
     */
    public void updateRelationshipfromTPI(Map<Long,Long> relationshipToUpdate, Map<Long,String> relationshipIDvsParentChildElementId, Map.Entry<String,Long> tpiProductInfo) throws TPIException {

        if(tpiProductInfo.getKey().equals("SDPOP")){
            updateRelationshiptoSDPOP(relationshipToUpdate, relationshipIDvsParentChildElementId);
        }
    }

    /**
     * Brings the service copy of each relationship in line with the local type, using the same
     * element-to-CI resolution and existence check as the add path. Errors from splitting or
     * parsing propagate, because this method has no catch.
     */
    public void updateRelationshiptoSDPOP(Map<Long,Long> relationshipToUpdate, Map<Long,String> relationshipIDvsParentChildElementId) throws TPIException {
        RDBLOGOUT.log(Level.INFO,"UpdateRelationshipfromTPI::::::::::::::::::::::::::::::");
        SDPService sdpService = (SDPService) TPIRelationshipProcessor.tpiService;
        Long sdpstoredRelID  = null;
        String sdpRelID = null;
        String returnRelID = null;
        boolean isRelTypeSame = false;
        String[] parentchildID = null;
        Long parentCIID = null;
        Long childCIID = null;
        String tpiRelTypeID = null;
        Map<Long,Long> updateMap = null;
        String result = null;
        for(Map.Entry<Long,Long>entry:relationshipToUpdate.entrySet()){

            RDBLOGOUT.log(Level.INFO,"Entry -> key -> {0}",entry.getKey());
            RDBLOGOUT.log(Level.INFO,"Entry -> Value -> {0}",entry.getValue());
            String parentvsChildID = relationshipIDvsParentChildElementId.get(entry.getKey());
            parentchildID=parentvsChildID.split("_");
            parentCIID = TPIRelationshipProcessor.elementIDvsCIID.get(Long.parseLong(parentchildID[0]));
            childCIID = TPIRelationshipProcessor.elementIDvsCIID.get(Long.parseLong(parentchildID[1]));
            tpiRelTypeID = convertOPMRelTypeIDtoTPIRelID(entry.getValue());

            RDBLOGOUT.log(Level.INFO,"parentCIID : {0}",parentCIID);
            RDBLOGOUT.log(Level.INFO,"childCIID : {0}",childCIID);
            RDBLOGOUT.log(Level.INFO,"tpiRelID : {0}",tpiRelTypeID);

            if(parentCIID!=null && childCIID!=null && tpiRelTypeID!=null) {

                isRelTypeSame=false;
                sdpRelID=null;
                result = getRelationshipstoSDPOP(parentCIID,childCIID,tpiRelTypeID,entry);
                if(result==null)
                {
                    sdpRelID = result;
                }
                else {
                    String[] parts = result.split(":");
                    sdpRelID = parts[0].trim();
                    isRelTypeSame = Boolean.parseBoolean(parts[1].trim());
                }
                Long opmRelID = entry.getKey();
                // Stored service ID for this relationship; null if it was never mapped.
                sdpstoredRelID = opmRelIDvstpiRelID.get(opmRelID);

                if (sdpRelID != null) {

                    RDBLOGOUT.log(Level.INFO,"opmRelID : {0}",opmRelID);
                    RDBLOGOUT.log(Level.INFO,"sdpstoredRelID : {0}",sdpstoredRelID);
                    RDBLOGOUT.log(Level.INFO,"sdpRelID : {0}",sdpRelID);

                    // An update entry must already have a stored SDP ID in opmRelIDvstpiRelID.
                    // Otherwise sdpstoredRelID is null and this equals call throws. Here the
                    // stored ID differs from SDP's. If the type matches, the mapping is repointed
                    // to SDP's ID. If not, the SDP relationship is deleted and, once that succeeds,
                    // the stored row is dropped and the relationship is re-added.
                    if (!sdpstoredRelID.equals(Long.parseLong(sdpRelID))) {

                        if (isRelTypeSame) {
                            RDBDao.getInstance().deleteRelationshipfromTPI(TPIRelationshipProcessor.integratedProductID, String.valueOf(sdpstoredRelID), TPIRelationshipProcessor.rdbService);
                            RDBDao.getInstance().addTPIRelationshipMapping(TPIRelationshipProcessor.integratedProductID,entry.getKey(),entry.getValue(),TPIRelationshipProcessor.rdbService,sdpRelID);
                        } else {
                            returnRelID = sdpService.deleteRelationship(sdpRelID,parentCIID.toString(),"");
                            RDBLOGOUT.log(Level.INFO,"returnRelID : {0}",returnRelID);
                            if (returnRelID != null) {
                                RDBDao.getInstance().deleteRelationshipfromTPI(TPIRelationshipProcessor.integratedProductID, sdpstoredRelID.toString(), TPIRelationshipProcessor.rdbService);
                                addRelationshipstoSDPOP(parentCIID, childCIID, tpiRelTypeID, entry);
                            }
                        }
                    } else if (isRelTypeSame) {
                        RDBLOGOUT.log(Level.INFO,"Relationship stored RelID value in OPM & from SDP are same and Type also same. No operation performed.............");
                    } else {
                        updateMap = new HashMap<>();
                        updateMap.put(entry.getKey(), entry.getValue());
                        deleteRelationshipfromSDPOP(updateMap, relationshipIDvsParentChildElementId);
                        addRelationshipstoSDPOP(parentCIID, childCIID, tpiRelTypeID, entry);
                    }
                } else if (sdpRelID == null) {
                    RDBDao.getInstance().deleteRelationshipfromTPI(TPIRelationshipProcessor.integratedProductID, String.valueOf(sdpstoredRelID), TPIRelationshipProcessor.rdbService);
                    addRelationshipstoSDPOP(parentCIID, childCIID, tpiRelTypeID, entry);
                }
            }
        }
    }

    /**
     * Only the "SDPOP" key is handled; other products are ignored.
     */
    public void deleteRelationshipfromTPI(Map<Long,Long> relationshipsToDelete,Map<Long,String> relationshipIDvsParentChildElementId, Map.Entry<String,Long> tpiProductInfo) throws TPIException {

        if(tpiProductInfo.getKey().equals("SDPOP")){
            deleteRelationshipfromSDPOP(relationshipsToDelete,relationshipIDvsParentChildElementId);
        }
    }

    /**
     * The whole loop sits in one try, so the first exception from any entry is logged and the
     * remaining entries are skipped.
     */
    public void deleteRelationshipfromSDPOP(Map<Long,Long> relationshiptoDelete, Map<Long,String> relationshipIDvsParentChildElementId) throws TPIException {

        try {
            RDBLOGOUT.log(Level.INFO,"relationshiptoDelete::: {0} ",relationshiptoDelete);
            RDBLOGOUT.log(Level.INFO,"deleteRelationshipfromTPI::::::::::::::::::::::::::::::");

            for (Map.Entry<Long, Long> entry : relationshiptoDelete.entrySet()) {

                RDBLOGOUT.log(Level.INFO,"Entry -> key -> {0}",entry.getKey());
                RDBLOGOUT.log(Level.INFO,"Entry -> Value -> {0}",entry.getValue());

                String parentvsChildID = relationshipIDvsParentChildElementId.get(entry.getKey());
                String[] parentchildID = parentvsChildID.split("_");
                Long parentCIID = TPIRelationshipProcessor.elementIDvsCIID.get(Long.parseLong(parentchildID[0]));
                Long childCIID = TPIRelationshipProcessor.elementIDvsCIID.get(Long.parseLong(parentchildID[1]));
                String tpiRelTypeID = convertOPMRelTypeIDtoTPIRelID(entry.getValue());
                // The stored service ID is the one deleted. Entries without one fail the check
                // below and are skipped. tpiRelTypeID is used only in the fallback lookup.
                Long tpiRelID = convertOPMRelIDtoTPIRelID(entry.getKey());

                RDBLOGOUT.log(Level.INFO,"parentCIID : {0}",parentCIID);
                RDBLOGOUT.log(Level.INFO,"childCIID : {0}",childCIID);
                RDBLOGOUT.log(Level.INFO,"tpiRelID : {0}",tpiRelID);

                if (parentCIID != null && childCIID != null && tpiRelID != null) {

                    SDPService sdpService = (SDPService) TPIRelationshipProcessor.tpiService;
                    // A non-null return is treated as a successful delete.
                    String returnRelID = sdpService.deleteRelationship(String.valueOf(tpiRelID), parentCIID.toString(), "");
                    RDBLOGOUT.log(Level.INFO,"returnRelID : {0}",returnRelID);

                    if (returnRelID != null && opmRelIDvstpiRelID.containsKey(entry.getKey())) {

                        RDBLOGOUT.log(Level.INFO,"Relationship deleted from SDP.............");
                        // The stored row is removed using the ID the service returned, and only if
                        // this relationship has a loaded mapping.
                        RDBDao.getInstance().deleteRelationshipfromTPI(TPIRelationshipProcessor.integratedProductID, returnRelID, TPIRelationshipProcessor.rdbService);
                    } else if (returnRelID == null) {
                        String result = getRelationshipstoSDPOP(parentCIID, childCIID, tpiRelTypeID, entry);
                        if(result==null){
                            RDBLOGOUT.log(Level.INFO,"Relationship not present in SDP also. So deleted the ID details from DB.............");
                            RDBDao.getInstance().deleteRelationshipfromTPI(TPIRelationshipProcessor.integratedProductID, String.valueOf(tpiRelID), TPIRelationshipProcessor.rdbService);
                        }
                        else{
                            // Only the ID part of "<relID>: <bool>" is used; whether the type
                            // matches does not matter for a delete.
                            String[] parts = result.split(":");
                            String relID = parts[0].trim();
                            String returnRelIDfromsdp = sdpService.deleteRelationship(relID, parentCIID.toString(), "");
                            if (returnRelIDfromsdp != null && opmRelIDvstpiRelID.containsKey(entry.getKey())) {
                                RDBLOGOUT.log(Level.INFO,"SDP Relationship ID differs from OPM Stored Rel ID. Relationship deleted from SDP.............");
                                RDBDao.getInstance().deleteRelationshipfromTPI(TPIRelationshipProcessor.integratedProductID, String.valueOf(tpiRelID), TPIRelationshipProcessor.rdbService);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            RDBLOGERR.log(Level.INFO,"Exception found in deleteRelationshipfromTPI: {0}",e.getMessage());
        }
    }
}
