package org.geotools.xml;

/**
 * Stand-in for GeoTools' XML encoding configuration (GeoTools is not served by the registries used
 * here). A configuration names the XML namespace the {@link Encoder} writes in.
 */
public abstract class Configuration {

    private final String namespaceUri;

    protected Configuration(String namespaceUri) {
        this.namespaceUri = namespaceUri;
    }

    public String getNamespaceURI() {
        return namespaceUri;
    }
}
