package org.geotools.gml3;

import javax.xml.namespace.QName;

/**
 * Stand-in for GeoTools' GML 3 schema names (GeoTools is not served by the registries used here):
 * the GML namespace and its abstract root element {@code _GML}, under which any GML object, such as
 * a geometry, may be written.
 */
public final class GML {

    public static final String NAMESPACE = "http://www.opengis.net/gml";

    public static final QName _GML = new QName(NAMESPACE, "_GML");

    private GML() {
    }
}
