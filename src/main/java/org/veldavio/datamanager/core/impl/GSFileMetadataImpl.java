/*
 * Plain value bean, filled either by JAXB from the data manager's JSON or by the full constructor.
 * With field access, JAXB reads and writes the fields directly, so the bean needs no setters.
 */
package org.veldavio.datamanager.core.impl;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.veldavio.datamanager.core.GSFileMetadata;

/**
 * JAXB bean of a file's or directory's metadata, as the data manager sends it in JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GSFileMetadataImpl implements GSFileMetadata {

    private String name;
    private String path;
    private String url;
    private String owner;
    /**
     * Boxed, so a size absent from the JSON can be null; the constructor's long is autoboxed, so
     * beans built there always have a size.
     */
    private Long size;
    private String contentType;
    private Date lastModified;
    private boolean isDirectory;

    GSFileMetadataImpl() {
        // for JAXB
    }

    public GSFileMetadataImpl(String name, String path, String url, String owner, long size, String contentType,
            Date lastModified, boolean isDirectory) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.owner = owner;
        this.size = size;
        this.contentType = contentType;
        this.lastModified = lastModified;
        this.isDirectory = isDirectory;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public Long getSize() {
        return size;
    }

    @Override
    public Date getLastModified() {
        // Returns the stored Date itself, not a copy, so changing it changes this bean.
        return lastModified;
    }

    @Override
    public boolean isDirectory() {
        return isDirectory;
    }
}
