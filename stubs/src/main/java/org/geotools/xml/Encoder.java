package org.geotools.xml;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.gml2.GMLWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

/**
 * Stand-in for GeoTools' XML encoder (GeoTools is not served by the registries used here). It
 * encodes a JTS geometry as a UTF-8 XML document: the XML declaration, then the geometry's GML
 * element (gml:Point, gml:Polygon, ...) with the GML namespace declared, written by the JTS GML
 * writer. The geometry's element stands for the requested element of the configuration's
 * namespace, such as the abstract {@code _GML}; an object that is not a geometry cannot be encoded.
 */
public class Encoder {

    private final Configuration configuration;

    public Encoder(Configuration configuration) {
        this.configuration = configuration;
    }

    public void encode(Object object, QName name, OutputStream out) throws IOException {
        if (!(object instanceof Geometry)) {
            throw new IOException("Cannot encode " + (object == null ? "null" : object.getClass().getName()) + " as GML");
        }
        if (!configuration.getNamespaceURI().equals(name.getNamespaceURI())) {
            throw new IOException("Cannot encode " + name + " with a configuration for " + configuration.getNamespaceURI());
        }
        GMLWriter gmlWriter = new GMLWriter(true);
        Geometry geometry = (Geometry) object;
        if (geometry.getSRID() > 0) {
            gmlWriter.setSrsName("EPSG:" + geometry.getSRID());
        }
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        gmlWriter.write(geometry, writer);
        writer.flush();
    }
}
