package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.handler.DBHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;

import java.util.logging.Logger;

/**
 * Base of the services: the settings of one TPI and the DB handler its records go through.
 */
public class TPIService {

    private static final Logger TPILOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");

    private final TPISettings tpiSettings;
    private final DBHandler dbHandler;

    public TPIService(TPISettings tpiSettings, DBHandler dbHandler) {
        this.tpiSettings = tpiSettings;
        this.dbHandler = dbHandler;
    }

    public TPISettings getTpiSettings() {
        return this.tpiSettings;
    }

    public DBHandler getDBHandler() {
        return this.dbHandler;
    }

    public Logger getTpilogerr() {
        return TPILOGERR;
    }
}
