package com.adventnet.me.opmanager.service.tpiservice.model;

import java.util.ArrayList;

/**
 * A list of models, such as the join and criteria models handed to the DB handler.
 */
public class TPIModelList<T> extends ArrayList<T> {
}
