package org.geotools.gml3;

import org.geotools.xml.Configuration;

/**
 * Stand-in for GeoTools' GML 3 encoding configuration (GeoTools is not served by the registries
 * used here): encoding in the GML namespace.
 */
public class GMLConfiguration extends Configuration {

    public GMLConfiguration() {
        super(GML.NAMESPACE);
    }
}
