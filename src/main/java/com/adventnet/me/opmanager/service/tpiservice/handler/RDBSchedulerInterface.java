package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.constants.RDBConstants.ITOMApplication;

import java.util.Map;
import java.util.Set;

/**
 * Handed in by the host's scheduler to TPIRelationshipProcessor.processRDBvsTPIData.
 */
public interface RDBSchedulerInterface {

    /**
     * Product key, such as "SDPOP", to the ID of that integrated TPI. The processor casts the
     * result to HashMap.
     */
    Map<String, Long> integratedTPIProductID();

    /**
     * Product key to the TPIService that talks to that product. The processor casts the result to
     * HashMap.
     */
    Map<String, Object> integratedProductServiceClass();

    /**
     * For each application, its app unique IDs that have no CI in the sync report, to a map of app
     * unique ID to CI ID, both Long.
     */
    Map<ITOMApplication, Map<Object, Object>> appUniqueIDtoCIIDConversion(Map<ITOMApplication, Set<Long>> unmappedApplicationIDvsappUniqueIDsList);
}
