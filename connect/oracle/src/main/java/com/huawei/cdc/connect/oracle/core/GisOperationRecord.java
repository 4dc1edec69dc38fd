/*
 * Holds one GIS change row whose fields are set once in a constructor and exposed only through
 * getters.
 */
package com.huawei.cdc.connect.oracle.core;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GisOperationRecord
{

  public final static Logger log = LoggerFactory
      .getLogger(GisOperationRecord.class);

  private final int id;

  private final Timestamp timeStamp; private final String schema; private final String segName; private final Long scn;

  /**
   * beforeState keeps the Clob object returned by the driver; its text is not read here.
   */
  private String operation; private String sql; private Clob beforeState;

  public GisOperationRecord(Integer id, Timestamp timeStamp, String schema,
      String segName, Long scn, String operation, String sql, Clob beforeState)
  {
    this.id = id;
    this.timeStamp = timeStamp;
    this.schema = schema;
    this.segName = segName;
    this.scn = scn;
    this.operation = operation;
    this.sql = sql;
    this.beforeState = beforeState;

  }

  /**
   * CREATE_USER fills schema, TABLE_NAME fills segName and TXN_IDENTIFIER fills scn; a SQL NULL ID
   * or TXN_IDENTIFIER becomes 0.
   */
  public GisOperationRecord(ResultSet resultSet) throws SQLException
  {
    this(resultSet.getInt("ID"), resultSet.getTimestamp("CREATE_DATE"),
        resultSet.getString("CREATE_USER"), resultSet.getString("TABLE_NAME"),
        resultSet.getLong("TXN_IDENTIFIER"), resultSet.getString("OPERATION"),
        resultSet.getString("SQL_REDO"), resultSet.getClob("BEFORE_STATE"));
  }

  public int getId()
  {
    return id;
  }

  public Timestamp getTimeStamp()
  {
    return timeStamp;
  }

  public String getSchema()
  {
    return schema;
  }

  public String getSegName()
  {
    return segName;
  }

  public Long getScn()
  {
    return scn;
  }

  public String getOperation()
  {
    return operation;
  }

  public String getSql()
  {
    return sql;
  }

  public Clob getBeforeState()
  {
    return beforeState;
  }

  /**
   * Prints the Clob object itself, not its text.
   */
  @Override
  public String toString()
  {
    return "GisOperationRecord{" + "id='" + id + '\'' + ", timeStamp="
        + timeStamp + ", schema='" + schema + '\'' + ", segName='" + segName
        + '\'' + ", scn=" + scn + ", operation='" + operation + '\'' + ", sql='"
        + sql + '\'' + ", beforeState=" + beforeState + '}';
  }
}
