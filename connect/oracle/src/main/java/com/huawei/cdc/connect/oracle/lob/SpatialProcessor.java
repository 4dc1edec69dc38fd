package com.huawei.cdc.connect.oracle.lob;

import com.huawei.cdc.common.lob.LobUtils;
import com.huawei.cdc.connect.oracle.core.TaskProcessor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processing class for Oracle's spatial types
 */
public class SpatialProcessor {

  public static final Logger log = LoggerFactory.getLogger(SpatialProcessor.class);
  /**
   *  Key values of geographic information in XML document
   */
  private static final String SDO_GEOMETRY = "SDO_GEOMETRY";
  private static final String SDO_GTYPE = "SDO_GTYPE";
  private static final String SDO_SRID = "SDO_SRID";
  private static final String SDO_POINT = "SDO_POINT";
  private static final String SDO_ELEM_INFO = "SDO_ELEM_INFO";
  private static final String SDO_ORDINATES = "SDO_ORDINATES";
  private static final String SDO_POINT_TYPE = "SDO_POINT_TYPE";
  private static final String SDO_ELEM_INFO_ARRAY = "SDO_ELEM_INFO_ARRAY";
  private static final String SDO_ORDINATE_ARRAY = "SDO_ORDINATE_ARRAY";
  private static final String NUMBER_TAG = "NUMBER";
  private static final String CORD_X = "X";
  private static final String CORD_Y = "Y";
  private static final String CORD_Z = "Z";

  /**
   * Geographic information matches the regular grammar in the log stream
   */
  private static final String PROPER_HEXTORAW_PATTERN = "HEXTORAW\\('(\\w+)'";
  /**
   * Same as the pattern above but with the closing parenthesis before the quote, e.g.
   * HEXTORAW('ABCD)'. It is tried only when the first finds nothing.
   */
  private static final String BUGGY_HEXTORAW_PATTERN = "HEXTORAW\\('(\\w+)\\)'";
  /**
   * Xml_doc_write matches the regular grammar in the log stream
   */
  private static final String XML_REDO_PATTERN = "(?s)XML_REDO := '(.*)'";

  /**
   * XML_DOC_BEGIN Matches the regular grammar in the log stream
   */
  private static final String XML_DOC_BEGIN = "SELECT \"?(\\w+)\"? from";

  /**
   * Runs the sample XML_REDO text through the plain XML branch. With a null TaskProcessor nothing
   * is converted and the result is null.
   */
  public static void main(String[] args) {
    SpatialProcessor spatialProcessor = new SpatialProcessor();
    String hex = " XML_REDO := ' \n"
        + " <?oracle-xmldoc versions=\"D0 V0\" ?>\n"
        + "<SDO_GEOMETRY>\n"
        + "  <SDO_GTYPE>2003</SDO_GTYPE>\n"
        + "  <SDO_SRID/>\n"
        + "  <SDO_POINT/>\n"
        + "  <SDO_ELEM_INFO>\n"
        + "    <NUMBER>1</NUMBER>\n"
        + "    <NUMBER>1003</NUMBER>\n"
        + "    <NUMBER>3</NUMBER>\n"
        + "  </SDO_ELEM_INFO>\n"
        + "  <SDO_ORDINATES>\n"
        + "    <NUMBER>1</NUMBER>\n"
        + "    <NUMBER>1</NUMBER>\n"
        + "    <NUMBER>5</NUMBER>\n"
        + "    <NUMBER>7</NUMBER>\n"
        + "  </SDO_ORDINATES>\n"
        + "</SDO_GEOMETRY>\n' amount: 502";
    spatialProcessor.processXMLDocWrite(null, hex);
  }

  /**
   * XML file parsing that receives geographic information from the log stream
   *
   * @param taskProcessor TaskProcessor object
   * @param xmlDocWrite       XML_DOC_WRITE content of the log stream
   * @return Parsed XML document
   */
  public String processXMLDocWrite(TaskProcessor taskProcessor, String xmlDocWrite) {
    String xmlData = null;
    // Hex payloads are tried first, then text inside XML_REDO := '...'. The greedy text pattern
    // spans newlines up to the last quote, so for the sample in main it captures the whole
    // SDO_GEOMETRY document.
    String data = LobUtils.reMatcher(xmlDocWrite, PROPER_HEXTORAW_PATTERN, 1);
    try {
      Map<String, Object> map;
      if (StringUtils.isNotBlank(data)) {
        map = parse(LobUtils.getString(data));
      } else {
        data = LobUtils.reMatcher(xmlDocWrite, BUGGY_HEXTORAW_PATTERN, 1);
        if (StringUtils.isNotBlank(data)) {
          map = parse(LobUtils.getString(data));
        } else {
          data = LobUtils.reMatcher(xmlDocWrite, XML_REDO_PATTERN, 1);
          if (StringUtils.isNotBlank(data)) {
            map = parse(data);
          } else {
            // No recognised payload gives null.
            log.info("Pattern not matched for {}", xmlDocWrite);
            return null;
          }
        }
      }
      // Parsed XML without SDO_GTYPE is not treated as geometry, and the input text is returned
      // unchanged.
      if (map != null && !map.containsKey(SDO_GTYPE)) {
        return xmlDocWrite;
      }
      String sdoGeometry = getSDOGeometry(map);
      // Without a TaskProcessor the result stays null.
      if (taskProcessor != null) {
        xmlData = taskProcessor.getOpenGIS311XML(sdoGeometry);
      }
    } catch (Exception e) {
      // Any parse or conversion failure is logged and yields null instead of propagating.
      log.error("Exception processing xml parsing for {}", xmlDocWrite, e);
      xmlData = null;
    }
    return xmlData;
  }

  /**
   * Obtain the geographic data from the analysis data
   *
   * @param geoValueMap Storing data in a parsed file
   * @return Geographic data
   */
  private String getSDOGeometry(Map<String, Object> geoValueMap) {
    // Build the SDO_GEOMETRY constructor expression
    StringBuilder sdoBuilder = new StringBuilder(SDO_GEOMETRY).append("(");
    // Writes the five arguments in SDO_GEOMETRY order, with NULL for each absent part. The sample
    // in main gives
    // SDO_GEOMETRY(2003,NULL,NULL,SDO_ELEM_INFO_ARRAY(1,1003,3),SDO_ORDINATE_ARRAY(1,1,5,7)),
    // because the empty SDO_SRID and SDO_POINT elements leave no key.
    buildSDOGeometry(geoValueMap, sdoBuilder, SDO_GTYPE);
    sdoBuilder.append(",");
    buildSDOGeometry(geoValueMap, sdoBuilder, SDO_SRID);
    sdoBuilder.append(",");
    if (geoValueMap.containsKey(SDO_POINT)) {
      // Missing coordinates become NULL, so a point with only X=1 and Y=2 gives
      // SDO_POINT_TYPE(1,2,NULL).
      Map<String, Object> sdoPointValues = (Map) geoValueMap.get(SDO_POINT);
      sdoBuilder.append(SDO_POINT_TYPE).append("(");
      if (sdoPointValues.containsKey(CORD_X)) {
        sdoBuilder.append(sdoPointValues.get(CORD_X));
      } else {
        sdoBuilder.append("NULL");
      }
      sdoBuilder.append(",");
      if (sdoPointValues.containsKey(CORD_Y)) {
        sdoBuilder.append(sdoPointValues.get(CORD_Y));
      } else {
        sdoBuilder.append("NULL");
      }
      sdoBuilder.append(",");
      if (sdoPointValues.containsKey(CORD_Z)) {
        sdoBuilder.append(sdoPointValues.get(CORD_Z));
      } else {
        sdoBuilder.append("NULL");
      }
      sdoBuilder.append(")");
    } else {
      sdoBuilder.append("NULL");
    }
    sdoBuilder.append(",");
    buildSDOGeometry(geoValueMap, sdoBuilder, SDO_ELEM_INFO, SDO_ELEM_INFO_ARRAY);
    sdoBuilder.append(",");
    buildSDOGeometry(geoValueMap, sdoBuilder, SDO_ORDINATES, SDO_ORDINATE_ARRAY);
    sdoBuilder.append(")");
    return sdoBuilder.toString();
  }

  /**
   * Obtain geographic data
   *
   * @param geoValueMap Storing data in a parsed file
   * @param sdoBuilder  A StringBuilder object
   * @param checkKey    Key checks
   */
  private void buildSDOGeometry(Map<String, Object> geoValueMap, StringBuilder sdoBuilder, String checkKey
  ) {
    if (geoValueMap.containsKey(checkKey)) {
      sdoBuilder.append(geoValueMap.get(checkKey));
    } else {
      sdoBuilder.append("NULL");
    }
  }

  /**
   * Obtain geographic data
   *
   * @param geoValueMap Storing data in a parsed file
   * @param sdoBuilder  A StringBuilder object
   * @param checkKey    Key checks
   * @param appendKey   Splicing keys
   */
  private void buildSDOGeometry(
      Map<String, Object> geoValueMap, StringBuilder sdoBuilder, String checkKey, String appendKey) {
    if (geoValueMap.containsKey(checkKey)) {
      // With two or more NUMBER children, addData has already gathered the values into a list in
      // document order. A missing NUMBER key writes NULL.
      List<String> numbers = (List<String>) ((Map) geoValueMap.get(checkKey)).get(NUMBER_TAG);
      if (numbers != null) {
        sdoBuilder.append(appendKey).append("(");
        sdoBuilder.append(String.join(",", numbers));
        sdoBuilder.append(")");
      } else {
        sdoBuilder.append("NULL");
      }
    } else {
      sdoBuilder.append("NULL");
    }
  }

  /**
   * Parses the XML string and returns the storage information
   *
   * @param xml XML String parameters
   * @return Map Collection of stored XML parsed data
   * @throws Exception Exception to throw
   */
  private Map<String, Object> parse(String xml) throws Exception {
    // getBytes uses the platform default charset.
    InputStream is = new ByteArrayInputStream(xml.getBytes());
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Any DOCTYPE declaration makes parsing fail, so no DTD or external entity is read. The caller
    // then returns null.
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
        true);
    dbf.setNamespaceAware(true);
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document document = db.parse(is);
    Node node = document.getDocumentElement();
    return createMap(node);
  }

  /**
   * Gets the text data of the node
   *
   * @param node Node parameter
   * @return Node data Node data
   */
  private String getTextData(Node node) {
    String data = node.getTextContent();
    // Whitespace-only text, such as indentation between elements, counts as no data. Other text is
    // returned untrimmed.
    if (data == null || StringUtils.isBlank(data.trim())) {
      return null;
    }
    return data;
  }

  /**
   * Add node data to the collection
   *
   * @param map      Data collection
   * @param key      Collection key
   * @param data     Data parameters
   * @return Stores the collection of node data
   */
  private Map<String, Object> addData(Map<String, Object> map, String key, Object data) {
    // Null values are dropped and the map is created only on first data, so a node with no data
    // yields null. A repeated key becomes a list in document order, e.g. NUMBER elements 1, 1003
    // and 3 give [1, 1003, 3].
    if (data == null) {
      return map;
    }
    if (map == null) {
      map = new HashMap<>();
    }
    if (map.containsKey(key)) {
      Object os = map.get(key);
      if (os instanceof List) {
        ((List) os).add(data);
      } else {
        List<Object> objects = new LinkedList<>();
        objects.add(os);
        objects.add(data);
        map.put(key, objects);
      }
    } else {
      map.put(key, data);
    }
    return map;
  }

  /**
   * Creates a collection of stored node data
   *
   * @param node Node parameter
   * @return Stores the collection of node data
   */
  private Map<String, Object> createMap(Node node) {
    Map<String, Object> map = null;
    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node currentNode = nodeList.item(i);
      // Names are upper-cased with a fixed locale so tag matching does not depend on the default
      // locale.
      String name = currentNode.getNodeName().toUpperCase(Locale.ENGLISH);
      Object value = null;
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        // An element with exactly one child is a leaf and keeps only that child's text. Empty
        // elements and elements with several children recurse, so an empty element gives null and
        // is left out.
        if (currentNode.getChildNodes().getLength() == 1) {
          value = getTextData(currentNode.getFirstChild());
        } else {
          value = createMap(currentNode);
        }
      } else if (currentNode.getNodeType() == Node.TEXT_NODE) {
        value = getTextData(currentNode);
      }
      map = addData(map, name, value);
    }
    return map;
  }

  /**
   * Queries the name of the current column
   *
   * @param sql The XML_DOC_BEGIN statement
   * @return column Indicates the current column name
   */
  public String getColumn(String sql) {
    // Takes the word after SELECT, with optional double quotes, e.g. SELECT "GEOM" from ... gives
    // GEOM.
    return  LobUtils.reMatcher(sql, XML_DOC_BEGIN, 1);
  }

}
