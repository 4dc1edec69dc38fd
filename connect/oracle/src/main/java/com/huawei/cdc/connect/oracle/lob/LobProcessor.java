package com.huawei.cdc.connect.oracle.lob;

import com.huawei.cdc.common.lob.LobData;
import com.huawei.cdc.common.lob.LobUtils;
import com.huawei.cdc.connect.oracle.core.DatabaseOperationRecord;
import com.huawei.cdc.connect.oracle.core.OperationRecordCache;
import com.huawei.cdc.connect.oracle.core.TaskProcessor;
import com.huawei.cdc.parser.java.oracle.LOBParser;
import com.huawei.cdc.parser.operations.lob.LOBOperation;

import java.util.HashMap;
import java.util.Map;

/**
 * Function of processing LOB group log streams
 */
public class LobProcessor {
  /**
   * Judgment mark starts
   */
  private static final String HEX_START = "HEXTORAW('";
  /**
   * Judge sign and end
   */
  private static final String HEX_END = "')";

  /**
   * Obtain geo information from the log stream
   *
   * @param taskProcessor TaskProcessor object
   * @param queue      The cache queue
   * @param spatialProcessor SpatialProcessor object
   * @param scope      DatabaseOperationRecord object
   * @return GEOMETRY Collection
   * @throws Exception Exception to throw
   */
  public Map<String, String> getSpatialData(TaskProcessor taskProcessor, OperationRecordCache queue,
      SpatialProcessor spatialProcessor, DatabaseOperationRecord scope) throws Exception {
    // Returns null, not an empty map, when the queue is exhausted or the next record is not part
    // of an XML document.
    if (breakCheckXML(queue)) {
      return null;
    }
    // The caller has already taken scope off the queue, so a scope that opens a document is
    // handled first instead of reading a new record.
    boolean updateRecord =
        "XML_DOC_BEGIN".equals(scope.getOperation());
    String column = "";
    Map<String, String> xmlData = new HashMap<>();
    StringBuilder xmlBuilder = null;
    while (!breakCheckXML(queue)) {
      DatabaseOperationRecord current;
      if (updateRecord) {
        current = scope;
        updateRecord = false;
      } else {
        current = queue.getRecord();
      }
      // BEGIN starts a new buffer for the named column and WRITE appends to it. Anything else,
      // which can only be XML_DOC_END here, stores the buffer. Writes before any BEGIN are
      // dropped, and a repeated column keeps its last document.
      if ("XML_DOC_BEGIN".equals(current.getOperation())) {
        column = spatialProcessor.getColumn(current.getSql());
        xmlBuilder = new StringBuilder();
      } else if ("XML_DOC_WRITE".equals(current.getOperation())) {
        if (xmlBuilder != null) {
          xmlBuilder.append(current.getSql());
        }
      } else {
        if (xmlBuilder != null) {
          xmlData.put(column, spatialProcessor.processXMLDocWrite(taskProcessor, xmlBuilder.toString()));
        }
      }
    }
    // Empty when no XML_DOC_END was consumed.
    return xmlData;
  }

  /**
   * Check whether the XML processing needs to be skipped
   *
   * @param queue Cache queue
   * @return break or not
   */
  private boolean breakCheckXML(OperationRecordCache queue) throws Exception {
    if (queue.isEnd()) {
      return true;
    }
    // Only peeks, so the record that ends the group stays in the queue for the caller.
    DatabaseOperationRecord current = queue.peekRecord();
    return current == null || (!"XML_DOC_BEGIN".equals(current.getOperation())
        && !"XML_DOC_WRITE".equals(current.getOperation())
        && !"XML_DOC_END".equals(current.getOperation()));
  }

  /**
   * Get the long raw data of the log stream
   *
   * @param queue   The cache queue
   * @param lobData LOBData object
   * @param column  Column name
   * @throws Exception Exception to throw
   */
  public void getLongRawData(OperationRecordCache queue, LobData lobData, String column) throws Exception {
    DatabaseOperationRecord current;
    // Consumes consecutive LONG_DATA records and stops, without consuming, at the first other
    // record or at the end of the queue.
    while (true) {
      if (queue.isEnd()) {
        current = null;
      } else {
        current = queue.peekRecord();
      }
      if (current != null && "LONG_DATA".equals(current.getOperation())) {
        current = queue.getRecord();
      } else {
        return;
      }
      // Add the HEXTORAW ('') judgment
      String hex = current.getSql();
      // Each chunk is wrapped in HEXTORAW('...') on whichever side is missing, e.g. ABCD becomes
      // HEXTORAW('ABCD'). An already wrapped chunk is left unchanged.
      if (!hex.endsWith(HEX_END)) {
        hex = hex + HEX_END;
      }
      if (!hex.startsWith(HEX_START)) {
        hex = HEX_START + hex;
      }
      // Chunks are pushed in queue order under the same column.
      lobData.push(column, LobUtils.getBytes(LobUtils.getHexString(hex)));
    }
  }

  /**
   * Get the LOB data of the log stream
   *
   * @param queue         The cache queue
   * @param scope         DatabaseOperationRecord object
   * @param lobData       LOBData object
   * @param lobParser    LOBParser object
   * @throws Exception Exception to throw
   */
  public void getLobData(OperationRecordCache queue, DatabaseOperationRecord scope, LobData lobData,
      LOBParser lobParser) throws Exception {
    DatabaseOperationRecord current = null;
    // A LOB_WRITE scope is already dequeued. Otherwise the next record is only peeked until it is
    // known to belong to this table.
    if ("LOB_WRITE".equals(scope.getOperation())) {
      current = scope;
    } else if (!queue.isEnd()) {
      current = queue.peekRecord();
    }
    if (current == null || (!"LOB_WRITE".equals(current.getOperation()))
        || !scope.getTable().equalsIgnoreCase(current.getTable())) {
      return;
    }
    // Dequeue only a peeked record, so scope is never taken twice.
    if (!"LOB_WRITE".equals(scope.getOperation())) {
      current = queue.getRecord();
    }
    String table = scope.getTable();
    LOBOperation currentOperation = lobParser.parseStatement(current.getSql());
    // The first write's condition keys the group. Later writes join only with the same table and
    // condition, both compared case-insensitively.
    String conditions = currentOperation.getCondition();
    while (true) {
      lobData.push(currentOperation.getColumn(), currentOperation.getData(), currentOperation.getType());
      if (queue.isEnd()) {
        return;
      }
      current = queue.peekRecord();
      if (!"LOB_WRITE".equals(current.getOperation())) {
        return;
      }
      currentOperation = lobParser.parseStatement(current.getSql());
      // Stop once the table or the condition differs from the first LOB write
      if (breakCheck(table, conditions, current, currentOperation)) {
        break;
      }
      // Consume the matching write. Its parsed data is pushed at the top of the next pass, while a
      // non-matching record stays in the queue.
      queue.getRecord();
    }
  }

  /**
   * Whether to break Check is performed
   *
   * @param table       Table name
   * @param conditions  A condition
   * @param current     DatabaseOperationRecord object
   * @param operation LOBOperation object
   * @return Whether is break
   */
  private boolean breakCheck(String table, String conditions, DatabaseOperationRecord current,
      LOBOperation operation
  ) {
    if (!table.equalsIgnoreCase(current.getTable())) {
      return true;
    }
    return !conditions.equalsIgnoreCase(operation.getCondition());
  }
}
