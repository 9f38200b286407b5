/*
 * Holds one directory and its direct entries as parsed from the data manager's JSON. The find
 * methods split the entries by their isDirectory flag and keep their order.
 */
package org.veldavio.datamanager.core.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

/**
 * JAXB bean of a directory listing, as the data manager sends it in JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GSDirectoryListingImpl implements GSDirectoryListing {

    /**
     * The interface type cannot be instantiated, so JAXB is told to build GSFileMetadataImpl for
     * this field and for each list element; directory stays null until it is set or parsed.
     */
    @XmlElement(type = GSFileMetadataImpl.class)
    private GSFileMetadata directory;

    // JSON leaves an empty list out, so the list starts empty rather than null
    @XmlElement(type = GSFileMetadataImpl.class)
    private List<GSFileMetadata> contents = new ArrayList<GSFileMetadata>();

    @Override
    public GSFileMetadata getDirectory() {
        return directory;
    }

    public void setDirectory(GSFileMetadata directory) {
        this.directory = directory;
    }

    @Override
    public List<GSFileMetadata> getContents() {
        // Returns the live list, so changes made by the caller or by addFile show up here.
        return contents;
    }

    public void addFile(GSFileMetadata file) {
        contents.add(file);
    }

    @Override
    public List<GSFileMetadata> findFiles() {
        return find(false);
    }

    @Override
    public List<GSFileMetadata> findDirectories() {
        return find(true);
    }

    private List<GSFileMetadata> find(boolean directories) {
        // Builds a fresh list on each call, so editing the result leaves contents unchanged; an
        // empty directory yields an empty list.
        List<GSFileMetadata> found = new ArrayList<GSFileMetadata>();
        for (GSFileMetadata entry : contents) {
            if (entry.isDirectory() == directories) {
                found.add(entry);
            }
        }
        return found;
    }
}
