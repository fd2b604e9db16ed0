/*
 * Records and reports the outcome of syncing monitored resources as configuration items (CIs) with
 * a third-party integration, in TPICISYNCREPORT rows keyed by TPI id and resource id.
 * updateCISyncRecord first reads the current row through getCiDetailsFromDB, then picks an insert
 * or an update from the action and from whether a row exists. Its writes go through addRecord and
 * updateRecord, which log database errors and swallow them. getCISyncReportData reads every row
 * for the TPI and turns each into a JSON entry, deriving the shown action from the ADDEDTIME,
 * LASTUPDATEDTIME and ISARCHIVED values the writer set, then adds "not synced" entries for devices
 * that have no row. The only shared state is the lazily created instance that getInstance returns.
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;

public class TPICISyncReportHandler {
	
	/**
	 * The action decides whether updateCISyncRecord inserts or updates, and which columns it
	 * writes.
	 */
	public static enum CI_Action { ADD, UPDATE, DELETE };
	
	/**
	 * Set lazily by getInstance; the public constructor still lets callers create their own
	 * instances, and the class holds no other fields.
	 */
	private static TPICISyncReportHandler handle = null;
	public TPICISyncReportHandler() {}
	
	/**
	 * Returns the shared instance, creating it on any call that finds the field null.
	 */
	public static TPICISyncReportHandler getInstance() {
		if(handle == null) {
			synchronized (TPICISyncReportHandler.class) {
				handle = new TPICISyncReportHandler();
			}
		}
		return handle;
	}
	
	/**
	 * Writes one sync outcome for a resource. It returns without writing when resourceId, ciName,
	 * service or isSuccess is missing, or when a successful outcome lacks ciId or ciType; a failed
	 * outcome may carry a null ciId and ciType. resourceId must parse as a long, because it is
	 * stored as RESOURCEID and used in the criteria. A null action throws at the switch.
	 */
	public void updateCISyncRecord(String resourceId, String ciName, String ciId, String ciType, CI_Action action, Boolean isSuccess, String message, Long elementId, Long assetId, String applicationId, String tableName, TPIService service) {
		TPIConstants.getDebugLogger().log("-----TPICISyncReportHandler: updateCISyncRecord ------");
		Map<String, Object> rowData = new HashMap<String, Object>();
		
		if ((resourceId == null) || (resourceId.isEmpty()) || (ciName == null) || (service == null) || (isSuccess == null)) {
			if (service != null) {
				service.getTpilogerr().log(Level.INFO,"updateCISyncRecord: CI entries not updated in table, as value of MOID / CINAME / service / isSuccess is null, Data: service: "+ service + "; MOID / ResourceId: "+resourceId+"; CINAME: "+ciName+"; CIID: "+ciId+"; CITYPE: "+ciType+"; ACTION: "+action+"; ISSUCCESS: "+isSuccess+"; MESSAGE: "+message);
			}
			return;
		}
		
		// Together with RESOURCEID, the TPI id scopes every read and write to this integration.
		long tpiId = service.getTpiSettings().getId();
		TPIConstants.getDebugLogger().log("updateCISyncRecord: Data: TPIID: "+tpiId+"; MOID / ResourceId: "+resourceId+"; CINAME: "+ciName+"; CIID: "+ciId+"; CITYPE: "+ciType+"; ACTION: "+action+"; ISSUCCESS: "+isSuccess+"; MESSAGE: "+message);
		
		if(isSuccess && ((ciId == null) || (ciType == null))) {
			service.getTpilogerr().log(Level.INFO,"CIID or CITYPE is null for the CI: "+ciName + "; MOID / ResourceId: " + resourceId + "; CIID: "+ciId+"; CITYPE:"+ciType);
			return;
		}
			
		Map<String, String> ciDetails = getCiDetailsFromDB(resourceId, service);
		String ciIdFromDB = "";
		boolean isRecordPresent = ciDetails.isEmpty();
		
		// If the lookup threw, getCiDetailsFromDB returns an empty map. The record then counts as
		// present, so ADD or UPDATE updates the row that is there and never inserts a second one.
		if(ciDetails != null && !ciDetails.isEmpty()) {
			ciIdFromDB = ciDetails.get("CIID");
			// ISRECORDPRESENT is "true" only when the query returned a row; the map built for
			// invalid input holds "false".
			isRecordPresent = Boolean.parseBoolean(ciDetails.get("ISRECORDPRESENT"));
		}		
		
		switch(action) {
		case ADD: 
			// One clock read, so that ADDEDTIME equals LASTUPDATEDTIME and the report shows an add.
			long now = System.currentTimeMillis();
			// On an existing row, ADD overwrites the name, id, type, status and both times, but
			// leaves TPIID, RESOURCEID, ELEMENTID, ASSETID, APPLICATIONID, TABLENAME and the
			// archive and delete flags as they are stored.
			if(isRecordPresent) {
				TPIConstants.getDebugLogger().log("updateCISyncRecord: CI_ADD --> updateRecord: TPIID: "+tpiId+"; MOID / ResourceId: "+resourceId+", CIID: "+ciId+", CITYPE: "+ciType);
				rowData.put("CINAME", ciName);
				rowData.put("CIID", ciId);
				rowData.put("CITYPE", ciType);
				rowData.put("ADDEDTIME", now);
				rowData.put("LASTUPDATEDTIME", now);
				rowData.put("ISSUCCESS", isSuccess);
				rowData.put("MESSAGE", message);
				
				TPIModelList<TPICriteriaModel> criteriaList = new TPIModelList<>();
				TPICriteriaModel tpiId_criteria = new TPICriteriaModel("TPIID", tpiId, 0, "");
				// The second criterion carries the "and" that joins it to the first, which has no
				// connector.
				TPICriteriaModel moId_criteria = new TPICriteriaModel("RESOURCEID", Long.parseLong(resourceId), 0, "and");
				criteriaList.add(tpiId_criteria);
				criteriaList.add(moId_criteria);
				updateRecord(rowData, criteriaList, service);
			}
			else {
				// A new row starts neither archived nor deleted, so the report derives its action
				// only from the two times.
				TPIConstants.getDebugLogger().log("updateCISyncRecord: CI_ADD --> AddRecord: TPIID: "+tpiId+"; MOID / ResourceId: "+resourceId+", CIID: "+ciId+", CITYPE: "+ciType);
				rowData.put("TPIID", tpiId);
				rowData.put("ELEMENTID", elementId);
				rowData.put("ASSETID", assetId);
				rowData.put("APPLICATIONID", applicationId);
				rowData.put("TABLENAME", tableName);
				rowData.put("RESOURCEID", Long.parseLong(resourceId));
				rowData.put("CINAME", ciName);
				rowData.put("CIID", ciId);
				rowData.put("CITYPE", ciType);
				rowData.put("ADDEDTIME", now);
				rowData.put("LASTUPDATEDTIME", now);
				rowData.put("ISARCHIVED", false);
				rowData.put("ISDELETED", false);
				rowData.put("ISSUCCESS", isSuccess);
				rowData.put("MESSAGE", message);
				addRecord(rowData, service);				
			}
			break;
		case UPDATE: 
			// When no row exists, UPDATE inserts one with ADDEDTIME null, so the report lists it
			// as an update and never as an add.
			if(!isRecordPresent) {
				TPIConstants.getDebugLogger().log("updateCISyncRecord: CI_UPDATE --> AddRecord: TPIID: "+tpiId+"; MOID / ResourceId: "+resourceId+", CIID: "+ciId+", CITYPE: "+ciType);
				rowData.put("TPIID", tpiId);
				rowData.put("ELEMENTID", elementId);
				rowData.put("ASSETID", assetId);
				rowData.put("APPLICATIONID", applicationId);
				rowData.put("TABLENAME", tableName);
				rowData.put("RESOURCEID", Long.parseLong(resourceId));
				rowData.put("CINAME", ciName);
				rowData.put("CIID", ciId);
				rowData.put("CITYPE", ciType);
				rowData.put("ADDEDTIME", null);
				rowData.put("LASTUPDATEDTIME", System.currentTimeMillis());
				rowData.put("ISARCHIVED", false);
				rowData.put("ISDELETED", false);
				rowData.put("ISSUCCESS", isSuccess);
				rowData.put("MESSAGE", message);
				addRecord(rowData, service);
			}
			else {
				TPIConstants.getDebugLogger().log("updateCISyncRecord: CI_UPDATE --> UpdateRecord: TPIID: "+tpiId+"; MOID / ResourceId: "+resourceId+", CIID: "+ciId+", CITYPE: "+ciType);
				// A changed CIID clears ADDEDTIME, so the report shows an update. For example,
				// with a stored "" and an incoming "42", the values differ and ADDEDTIME is
				// cleared. A null ciId from a failed outcome also clears it. With the same id,
				// ADDEDTIME is kept and the newer LASTUPDATEDTIME makes the two times differ,
				// which also shows an update.
				if(!ciIdFromDB.equals(ciId)) {
					rowData.put("ADDEDTIME", null);
				}
				rowData.put("CIID", ciId);
				rowData.put("CITYPE", ciType);
				rowData.put("CINAME", ciName);
				rowData.put("LASTUPDATEDTIME", System.currentTimeMillis());
				rowData.put("ISSUCCESS", isSuccess);
				rowData.put("MESSAGE", message);
				
				TPIModelList<TPICriteriaModel> criteriaList = new TPIModelList<>();
				TPICriteriaModel tpiId_criteria = new TPICriteriaModel("TPIID", tpiId, 0, "");
				TPICriteriaModel moId_criteria = new TPICriteriaModel("RESOURCEID", Long.parseLong(resourceId), 0, "and");
				criteriaList.add(tpiId_criteria);
				criteriaList.add(moId_criteria);
				updateRecord(rowData, criteriaList, service);
			}
			break;
		case DELETE: 
			TPIConstants.getDebugLogger().log("updateCISyncRecord: CI_DELETE: TPIID: "+tpiId+"; MOID / ResourceId: "+resourceId+", CIID: "+ciId+", CITYPE: "+ciType);
			// The criteria still match on the original resourceId, so the matched row moves to
			// RESOURCEID -1. Later lookups for this resource then find no row, a new ADD inserts a
			// fresh one, and the report lists the old row under moId "-1".
			rowData.put("RESOURCEID", -1L);
			rowData.put("LASTUPDATEDTIME", System.currentTimeMillis());
			rowData.put("ISARCHIVED", true);
			
			// The CI counts as deleted only when the delete permission is set and automatic CI deletion is enabled
			if((service.getTpiSettings().getAsset_permission() != null && service.getTpiSettings().getAsset_permission().charAt(2) != '1') || (!Boolean.parseBoolean(service.getTpiSettings().getTPIPropValueWithKey("deleteCIAuto")))) {
				rowData.put("ISDELETED", false);
				rowData.put("ISSUCCESS", null);
			}
			else {
				// When deletion is allowed, only a successful outcome marks the row deleted; both
				// cases keep ISARCHIVED true, so the report shows a delete.
				if(isSuccess) {
					rowData.put("ISDELETED", true);
				}
				else {
					rowData.put("ISDELETED", false);
				}
				rowData.put("ISSUCCESS", isSuccess);
			}
			
			rowData.put("MESSAGE", message);				
			TPIModelList<TPICriteriaModel> criteriaList = new TPIModelList<>();
			TPICriteriaModel tpiId_criteria = new TPICriteriaModel("TPIID", tpiId, 0, "");
			TPICriteriaModel moId_criteria = new TPICriteriaModel("RESOURCEID", Long.parseLong(resourceId), 0, "and");
			criteriaList.add(tpiId_criteria);
			criteriaList.add(moId_criteria);
			updateRecord(rowData, criteriaList, service);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the stored CIID, CITYPE, CINAME, ADDEDTIME and ISRECORDPRESENT for a resource, all
	 * as strings. Invalid input gives empty values with ISRECORDPRESENT "false". A query exception
	 * gives an empty map, which updateCISyncRecord treats as a present record.
	 */
	public Map<String, String> getCiDetailsFromDB(String resourceId, TPIService service) {
		TPIConstants.getDebugLogger().log("--------TPICISyncReportHandler: getCiDetailsFromDB ------");
		Map<String, String> ciDetails  = new HashMap<String, String>();
		
		if((resourceId == null) || (resourceId.isEmpty()) || (service == null) || (service.getTpiSettings() == null) || (service.getTpiSettings().getId() == null)) {
			ciDetails.put("CIID", "");
			ciDetails.put("CITYPE", "");
			ciDetails.put("CINAME", "");
			// Here the key maps to null, whereas the query path stores the text "null" when
			// ADDEDTIME is missing.
			ciDetails.put("ADDEDTIME", null);
			ciDetails.put("ISRECORDPRESENT", "false");
			
			if (service != null) {
				service.getTpilogerr().log(Level.INFO, "getCiDetailsFromDB: Returns CI details as empty value as service / MOID value is null, Data: service: "+ service + "; MOID / ResourceId: "+resourceId);
			}
			return ciDetails;
		}
		
		String ciID = "";
		String ciType = "";
		String ciName = "";
		Long addedTime = null;
		String isRecordPresent = "false";
		
		long tpiId = service.getTpiSettings().getId();
		
		try {
			TPIConstants.getDebugLogger().log("getCiDetailsFromDB: Data: TPIID: "+tpiId+"; MOID / ResourceId: "+resourceId);
			TPIModelList<TPICriteriaModel> criteriaList = new TPIModelList<>();
			TPICriteriaModel tpiId_criteria = new TPICriteriaModel("TPIID", tpiId, 0, "and");
			TPICriteriaModel moId_criteria = new TPICriteriaModel("RESOURCEID", Long.parseLong(resourceId), 0, "and");
			criteriaList.add(tpiId_criteria);
			criteriaList.add(moId_criteria);
			
			// Only the first row of the result sorted on LASTUPDATEDTIME is read, so if several
			// rows match, the sort decides which CIID is compared.
			List<Map<String, Object>> queryResult = service.getDBHandler().sortedQueryRecordWithCustomCriteria("TPICISYNCREPORT", "LASTUPDATEDTIME", false, criteriaList, service);
			if(queryResult != null && !queryResult.isEmpty()) {
				ciID = (queryResult.get(0).get("CIID") != null) ? (String) queryResult.get(0).get("CIID") : "";
				ciType = (queryResult.get(0).get("CITYPE") != null) ? (String) queryResult.get(0).get("CITYPE") : "";
				ciName = (queryResult.get(0).get("CINAME") != null) ? (String) queryResult.get(0).get("CINAME") : "";
				addedTime = (queryResult.get(0).get("ADDEDTIME") != null) ? (Long) queryResult.get(0).get("ADDEDTIME") : null;
				isRecordPresent = "true";
			}
		
			TPIConstants.getDebugLogger().log("getCiDetailsFromDB: TPIID: "+tpiId+"; MOID / ResourceId: "+resourceId+"; CIID: "+ciID+"; CITYPE: "+ciType+"; CINAME:"+ciName+"; ADDEDTIME:"+addedTime);
			ciDetails.put("CIID", ciID);
			ciDetails.put("CITYPE", ciType);
			ciDetails.put("CINAME", ciName);
			// String.valueOf on a null Long yields "null", not null.
			ciDetails.put("ADDEDTIME", String.valueOf(addedTime));
			ciDetails.put("ISRECORDPRESENT", isRecordPresent);
		}
		catch (Exception e) {
			service.getTpilogerr().log(Level.SEVERE, "Error while executing DB Query - TPICISync - getCiDetailsFromDB: TPIID: "+tpiId+"; MOID / ResourceId: "+resourceId+"; ErrorMessage: "+e.getMessage());
		}
		return ciDetails;
	}
	
	/**
	 * Builds one JSON entry per stored row of this TPI, then one per device left without a row.
	 * opmDeviceDetails maps resource ids, as strings, to DISPLAYNAME, NAME and CATEGORY; matched
	 * entries are removed from the caller's map. Database errors are logged and rethrown, while a
	 * missing service or settings returns an empty array.
	 */
	public JSONArray getCISyncReportData(Map<String, Map<String, Object>> opmDeviceDetails, String timeFormatStr, Locale locale, TPIService service) {
		TPIConstants.getDebugLogger().log("---------TPICISyncReportHandler: getCISyncReportData---------");
		// timeFormatStr must be a valid SimpleDateFormat pattern; an invalid one throws before any
		// other check.
		SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatStr, locale);
		JSONArray reportData = new JSONArray();
		
		if((service == null) || (service.getTpiSettings() == null)) {
			if (service != null) {
				service.getTpilogerr().log(Level.INFO, "getCISyncReportData: Returns empty report data as service / service.getTpiSettings is null, Data: service");
			}
			TPIConstants.getDebugLogger().debugLog("getCISyncReportData: reportData: " + reportData);
			return reportData;
		}
		
		long tpiId = service.getTpiSettings().getId();
		try {
			TPIConstants.getDebugLogger().debugLog("getCISyncReportData: TPIID: "+tpiId+"; MOIDMAP: "+opmDeviceDetails.toString());

			TPIModelList<TPICriteriaModel> criteriaList = new TPIModelList<>();
			TPICriteriaModel tpiId_criteria = new TPICriteriaModel("TPIID", tpiId, 0, "and");
			criteriaList.add(tpiId_criteria);
			List<Map<String, Object>> queryResult = service.getDBHandler().sortedQueryRecordWithCustomCriteria("TPICISYNCREPORT", "LASTUPDATEDTIME", false, criteriaList, service);
			
			// When the table has no rows for this TPI, every device gets a "not synced" entry.
			if(queryResult != null) {
				for(Map<String, Object> rowData : queryResult) {
					Map<String, Object> details = new HashMap<String, Object>();
					Long addedTime = null;
					Long lastUpdatedTime = null;
					Boolean isArchived = null;
					
					// Rows with a null ISSUCCESS are left out, such as those written by a DELETE
					// that was not carried out.
					if(rowData.get("ISSUCCESS") != null) {
						details.put("status", (boolean)rowData.get("ISSUCCESS") ? TPIConstants.TPI_CISYNC_REPORT.get("success") : TPIConstants.TPI_CISYNC_REPORT.get("error"));
					}
					else {
						continue;
					}
					
					if(rowData.get("RESOURCEID") != null) { 
						String resourceId = String.valueOf(rowData.get("RESOURCEID"));
						details.put("moId",resourceId);
					
						// Removing the matched device leaves only devices without a row for the
						// loop below. A second row for the same resource therefore gets empty
						// device names.
						if(opmDeviceDetails.containsKey(resourceId)) {
							Map<String, Object> deviceNameMap = opmDeviceDetails.get(resourceId);
							details.put("OPM_deviceName", deviceNameMap.get("DISPLAYNAME"));
							details.put("moName", deviceNameMap.get("NAME"));
							details.put("OPM_category", deviceNameMap.get("CATEGORY"));
							opmDeviceDetails.remove(resourceId);
						}
						else {
							details.put("OPM_deviceName", "");
							details.put("moName", "");
							details.put("OPM_category", "");
						}
					} 
					
					if((rowData.get("CINAME") != null) && (!rowData.get("CINAME").equals(""))) {
						details.put("ciName", rowData.get("CINAME"));
					}
					
					if(rowData.get("CIID") != null) {
						details.put("ciId", rowData.get("CIID"));
					}
					
					if(rowData.get("CITYPE") != null) {
						details.put("ciType", rowData.get("CITYPE"));
					}
					
					if(rowData.get("ADDEDTIME") != null) {
						addedTime = (Long)rowData.get("ADDEDTIME");
					}
					
					if(rowData.get("LASTUPDATEDTIME") != null) {
						lastUpdatedTime = (Long)rowData.get("LASTUPDATEDTIME");
					}
					
					if(rowData.get("ISARCHIVED") != null) {
						isArchived = (Boolean)rowData.get("ISARCHIVED");
					}
					
					if(rowData.get("MESSAGE") != null) {
						details.put("message", rowData.get("MESSAGE"));
					}
					
					// Example: ADD writes 1000 to both times, so the entry shows "add" at 1000. A
					// later UPDATE sets LASTUPDATEDTIME to 2000, so 1000 differs from 2000 and the
					// entry shows "update" at 2000. An archived row shows "delete" at its
					// LASTUPDATEDTIME.
					if(isArchived == null || !isArchived) {
						if (addedTime != null && addedTime.equals(lastUpdatedTime)) {
							details.put("action", TPIConstants.TPI_CISYNC_REPORT.get("add"));
							details.put("mSeconds", addedTime);
							details.put("time", timeFormat.format(new Date(addedTime)));
						}
						else {
							details.put("action", TPIConstants.TPI_CISYNC_REPORT.get("update"));
							details.put("mSeconds", lastUpdatedTime);
							details.put("time", timeFormat.format(new Date(lastUpdatedTime)));
						}
					}
					else {
						details.put("action", TPIConstants.TPI_CISYNC_REPORT.get("delete"));
						details.put("mSeconds", lastUpdatedTime);
						details.put("time", timeFormat.format(new Date(lastUpdatedTime)));
					}
					
					details.put("resync", "ReSync");
					
					reportData.put(details);
				}
				
				// Only devices that matched no row remain in the map at this point.
				for (Map.Entry<String, Map<String, Object>> moMap : opmDeviceDetails.entrySet()) {
					Map<String, Object> details = new HashMap<String, Object>();
					Map<String, Object> deviceDetails = moMap.getValue();
					details.put("status", "not synced");
					details.put("moId", moMap.getKey());
					details.put("OPM_deviceName", deviceDetails.get("DISPLAYNAME"));
					details.put("OPM_category", deviceDetails.get("CATEGORY"));
					details.put("moName", deviceDetails.get("NAME"));
					details.put("ciName", "not synced");
					details.put("ciId", "not synced");
					details.put("ciType", "not synced");
					details.put("message", "not synced");
					details.put("action", "not synced");
					// Unsynced devices get the numeric time 0 in place of a timestamp.
					details.put("mSeconds", 0);
					details.put("time", "not synced");
					reportData.put(details);
				}
			}
		}
		catch (Exception e) {
			service.getTpilogerr().log(Level.SEVERE, "Error while executing DB Query - TPICISync - getCISyncReportData: TPIID: "+tpiId+"; Error Message: "+e.getMessage());
			// Unlike the write helpers, the read passes the failure on to the caller after logging
			// it.
			throw e;
		}
		
		TPIConstants.getDebugLogger().debugLog("getCISyncReportData: reportData: " + reportData);
		return reportData;
	}
	
	/**
	 * Insert failures are logged and not thrown, so callers of updateCISyncRecord cannot tell that
	 * the write failed.
	 */
	private void addRecord(Map<String, Object> rowData, TPIService service) {
		try {
			service.getDBHandler().addRecord("TPICISYNCREPORT", rowData, service);
		}
		catch (Exception e) {
			service.getTpilogerr().log(Level.SEVERE, "Error while executing DB Query - TPICISync - addRecord: "+ e.getMessage());
		}		
	}
	
	/**
	 * Update failures are logged and swallowed in the same way as in addRecord.
	 */
	private void updateRecord(Map<String, Object> rowData, TPIModelList<TPICriteriaModel> criteriaList, TPIService service) {
		try {
			service.getDBHandler().updateRecordWithCustomCriteria("TPICISYNCREPORT", rowData, criteriaList, service);
		}
		catch (Exception e) {
			service.getTpilogerr().log(Level.SEVERE, "Error while executing DB Query - TPICISync - updateRecord: "+ e.getMessage());
		}	
	}

}
