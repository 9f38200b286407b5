package org.veldavio.model.descriptors.tool;

/**
 * A web tool parameter whose value is a data manager file, passed to the tool as the file's
 * download URL.
 */
public class DataSourceParameter extends ToolParameter {

	public DataSourceParameter(String parameterName) {
		super(parameterName);
	}
}
