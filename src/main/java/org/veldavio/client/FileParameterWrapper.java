/*
 * Pairs one data source parameter with a growing list of file metadata; the two-argument
 * constructor seeds the list with one file, addGsFile appends more in call order without checking
 * for duplicates, and the getters return the stored list itself.
 */
package org.veldavio.client;

import java.util.ArrayList;
import java.util.List;

import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.model.descriptors.tool.DataSourceParameter;

public class FileParameterWrapper {

	private DataSourceParameter parameter;
	private List<GSFileMetadata> fileMetadataList = new ArrayList<GSFileMetadata>();
	
	public FileParameterWrapper(DataSourceParameter parameter) {
		super();
		this.parameter = parameter;
	}
	
	public FileParameterWrapper(DataSourceParameter parameter, GSFileMetadata metadata) {
		this(parameter);
		addGsFile(metadata);
	}
	
	public void addGsFile(GSFileMetadata metadata) {
		fileMetadataList.add(metadata);
	}

	DataSourceParameter getParameter() {
		return parameter;
	}

	List<GSFileMetadata> getFileMetadataList() {
		return fileMetadataList;
	}
	
}
