package org.veldavio.datamanager.core.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.veldavio.datamanager.core.GSDataFormat;

/**
 * JAXB bean of a data format, as the data manager lists them in JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GSDataFormatImpl implements GSDataFormat {

    private String url;

    GSDataFormatImpl() {
        // for JAXB
    }

    public GSDataFormatImpl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
