/*
 * Part of the stand-in back end (see StandIn), not of the library: stands in for the analysis tool
 * manager under /atm, as AnalysisToolManagerClient (003) calls it. Its web tools come from the data
 * file webtools.json (stubs/): each has a name, a launch URL and parameters, of which those with
 * "dataSource" true take data manager files. GET webtools answers them in the JSON that
 * JSONConverter reads; GET webtools/<name> answers the tool's launch URL carrying the values of
 * its file parameters, as given in the query.
 */
package org.veldavio.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class ToolManagerService extends Service {

    private final JSONArray tools;

    ToolManagerService(StandIn standIn) throws IOException {
        super(standIn);
        try (InputStream in = ToolManagerService.class.getResourceAsStream("/webtools.json")) {
            tools = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("webtools.json holds no JSON array", e);
        }
    }

    @Override
    void serve(Call call) throws Call.Refusal, JSONException, IOException {
        call.caller();
        if (call.is("GET", "webtools")) {
            call.json(200, tools);
        } else if (call.is("GET", "webtools", "*")) {
            call.text(200, launchUrl(call, call.segments.get(1)));
        } else {
            throw notFound(call.exchange.getRequestURI().getPath());
        }
    }

    private String launchUrl(Call call, String toolName) throws Call.Refusal, JSONException {
        for (int i = 0; i < tools.length(); i++) {
            JSONObject tool = tools.getJSONObject(i);
            if (tool.getString("toolName").equals(toolName)) {
                StringBuilder url = new StringBuilder(tool.getString("launchUrl"));
                JSONArray params = tool.getJSONArray("params");
                for (int j = 0; j < params.length(); j++) {
                    String name = params.getJSONObject(j).getString("parameterName");
                    if (params.getJSONObject(j).optBoolean("dataSource") && call.query.containsKey(name)) {
                        url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                                .append('=').append(URLEncoder.encode(call.query.get(name), StandardCharsets.UTF_8));
                    }
                }
                return url.toString();
            }
        }
        throw notFound("web tool " + toolName);
    }
}
