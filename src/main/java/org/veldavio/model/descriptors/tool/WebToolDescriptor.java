package org.veldavio.model.descriptors.tool;

import java.util.List;

/**
 * A web tool registered with the analysis tool manager, and the parameters it is launched with.
 */
public class WebToolDescriptor {

	private final String toolName;
	private final List<ToolParameter> params;

	public WebToolDescriptor(String toolName, List<ToolParameter> params) {
		this.toolName = toolName;
		this.params = params;
	}

	public String getToolName() {
		return toolName;
	}

	public List<ToolParameter> getParams() {
		return params;
	}
}
