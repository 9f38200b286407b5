package org.veldavio.model.descriptors.tool;

/**
 * A parameter a web tool is launched with.
 */
public class ToolParameter {

	private final String parameterName;

	public ToolParameter(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterName() {
		return parameterName;
	}
}
