package org.veldavio.datamanager.provider;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.veldavio.datamanager.core.impl.GSDataFormatImpl;
import org.veldavio.datamanager.core.impl.GSDirectoryListingImpl;
import org.veldavio.datamanager.core.impl.GSFileMetadataImpl;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

/**
 * Gives Jersey the JSON context of the data manager beans, in natural notation, so that lists of
 * one element stay JSON arrays and numbers and booleans keep their JSON types.
 */
@Provider
public class JAXBContextResolver implements ContextResolver<JAXBContext> {

    private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(GSFileMetadataImpl.class,
            GSDirectoryListingImpl.class, GSDataFormatImpl.class);

    private final JAXBContext context;

    public JAXBContextResolver() throws JAXBException {
        this.context = new JSONJAXBContext(JSONConfiguration.natural().build(), TYPES.toArray(new Class[0]));
    }

    @Override
    public JAXBContext getContext(Class<?> type) {
        return TYPES.contains(type) ? context : null;
    }
}
