package org.veldavio.model.rep.json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.model.ProtocolException;
import org.veldavio.model.descriptors.tool.DataSourceParameter;
import org.veldavio.model.descriptors.tool.ToolParameter;
import org.veldavio.model.descriptors.tool.WebToolDescriptor;

/**
 * Reads the JSON the analysis tool manager answers with.
 */
public class JSONConverter {

	/**
	 * Reads a JSON array of web tools, each {"toolName": ..., "params": [{"parameterName": ...,
	 * "dataSource": true|false}]}, into a list of WebToolDescriptor. A parameter with "dataSource"
	 * true takes data manager files and becomes a DataSourceParameter.
	 * 
	 * @return the list of WebToolDescriptor
	 * @throws ProtocolException if the JSON does not hold such an array
	 */
	public Object unmarshall(InputStream in) throws IOException, ProtocolException {
		String json = IOUtils.toString(in, StandardCharsets.UTF_8);
		try {
			JSONArray jtools = new JSONArray(json);
			List<WebToolDescriptor> tools = new ArrayList<WebToolDescriptor>();
			for (int i = 0; i < jtools.length(); i++) {
				JSONObject jtool = jtools.getJSONObject(i);
				JSONArray jparams = jtool.getJSONArray("params");
				List<ToolParameter> params = new ArrayList<ToolParameter>();
				for (int j = 0; j < jparams.length(); j++) {
					JSONObject jparam = jparams.getJSONObject(j);
					String name = jparam.getString("parameterName");
					params.add(jparam.optBoolean("dataSource") ? new DataSourceParameter(name) : new ToolParameter(name));
				}
				tools.add(new WebToolDescriptor(jtool.getString("toolName"), params));
			}
			return tools;
		} catch (JSONException e) {
			throw new ProtocolException("Could not read web tools from: " + json, e);
		}
	}
}
