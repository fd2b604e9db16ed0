package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.DBHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client of the service desk's CMDB API. Its base URL and auth key are the TPI properties "url"
 * and "authKey". A call that gets no answer, or an error answer where a listing was asked for,
 * raises TPIException.
 */
public class SDPService extends TPIService {

    private final HttpClient httpClient = HttpClient.newHttpClient();

    public SDPService(TPISettings tpiSettings, DBHandler dbHandler) {
        super(tpiSettings, dbHandler);
    }

    /**
     * Returns the relationship types, each {id, name, inverse_type: {id}}.
     */
    public JSONArray getRelationshipTypes(JSONObject listInfo) throws TPIException {
        HttpResponse<String> response = send("GET", "/relationship_types?input=" + URLEncoder.encode(listInfo.toString(), StandardCharsets.UTF_8), null);
        return new JSONObject(listing(response)).getJSONArray("relationship_types");
    }

    /**
     * Returns the relationships of the parent CI, keyed "<childCIID>_<typeID>", to their IDs.
     */
    public Map<String, String> getRelationships(String ciId) throws TPIException {
        Map<String, String> toRet = new HashMap<>();
        JSONArray relationships = new JSONObject(listing(send("GET", "/ci/" + ciId + "/relationships", null))).getJSONArray("ci_relationships");
        for (Object relationship : relationships) {
            JSONObject relObj = (JSONObject) relationship;
            toRet.put(relObj.getJSONObject("child_ci").get("id") + "_" + relObj.getJSONObject("type").get("id"), relObj.getString("id"));
        }
        return toRet;
    }

    /**
     * Returns the answer as it came, a failed one too: its response_status tells the outcome.
     */
    public String addRelationship(JSONObject body, String ciId) throws TPIException {
        return send("POST", "/ci/" + ciId + "/relationships", body.toString()).body();
    }

    /**
     * Returns the deleted relationship's ID, or null when the service desk did not delete it. The
     * CI ID alone names the CI in this API, so ciType is not sent.
     */
    public String deleteRelationship(String relId, String ciId, String ciType) throws TPIException {
        JSONObject status = new JSONObject(send("DELETE", "/ci/" + ciId + "/relationships/" + relId, null).body()).getJSONArray("response_status").getJSONObject(0);
        return status.getString("status").equalsIgnoreCase("success") ? status.getString("id") : null;
    }

    private HttpResponse<String> send(String method, String path, String body) throws TPIException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(getTpiSettings().getTPIPropValueWithKey("url") + "/cmdb" + path))
                .header("Authorization", "Bearer " + getTpiSettings().getTPIPropValueWithKey("authKey"))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        try {
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new TPIException(method + " " + path + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TPIException(method + " " + path + " was interrupted", e);
        }
    }

    private static String listing(HttpResponse<String> response) throws TPIException {
        if (response.statusCode() / 100 != 2) {
            throw new TPIException(response.request().method() + " " + response.uri() + " answered " + response.statusCode() + ": " + response.body(), null);
        }
        return response.body();
    }
}
