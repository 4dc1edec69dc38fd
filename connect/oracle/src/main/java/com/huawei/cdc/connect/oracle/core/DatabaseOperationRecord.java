/*
 * Holds one database change row read from a result set, with its numeric operation code turned
 * into a name such as INSERT, DELETE or DDL. The SQL text starts in a builder so
 * OperationRecordCache can append the SQL_REDO of continuation rows, and build() then fixes it
 * into the sql field that getSql returns. Apart from the builder, only the CSF flag, the id and
 * the SQL text change after construction.
 */
package com.huawei.cdc.connect.oracle.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseOperationRecord
{
  public final static Logger log = LoggerFactory
      .getLogger(DatabaseOperationRecord.class);

  private final Long scn;

  private final String segName;

  private final Long commitScn;

  private final String rowId;

  private final String schema;

  private final String table;

  private final Timestamp timeStamp;

  private final String segTypeName;

  private final Long objectId;

  private final String info;

  /**
   * Updated by OperationRecordCache as each continuation row is appended, so it holds the flag of
   * the last row joined.
   */
  private boolean csf;

  private String operation;

  /**
   * Collects SQL until build() runs and is null afterwards, so appendSQL works only before build.
   */
  private StringBuilder sqlBuilder;

  /**
   * Assigned by OperationRecordCache; a record it never numbers keeps the default 0.
   */
  private int id;

  private final String time;

  private final String userName;

  /**
   * Null until build() runs, so getSql and toString show null before that.
   */
  private String sql;

  private DatabaseOperationRecord(Long scn, Long commitScn, String rowId,
      boolean csf, int operation, String schema, String table, String sql,
      String segName, Timestamp timeStamp, String segTypeName, Long objectId,
      String time, String userName, String info)
  {
    this.scn = scn;
    this.commitScn = commitScn;
    this.rowId = rowId;
    this.csf = csf;
    this.schema = schema;
    this.table = table;
    // The StringBuilder constructor throws on null, so null and blank SQL_REDO both start an empty
    // builder; blank text such as spaces is dropped.
    this.sqlBuilder = StringUtils.isNotBlank(sql) ? new StringBuilder(sql)
        : new StringBuilder();
    this.segName = segName;
    this.timeStamp = timeStamp;
    this.segTypeName = segTypeName;
    this.objectId = objectId;
    this.time = time;
    this.userName = userName;
    this.info = info;
    // Codes outside the listed cases are only logged and leave operation null; for example code 4
    // gives a record whose getOperation returns null.
    switch (operation)
    {
      case 1:
        this.operation = "INSERT";
        break;
      case 2:
        this.operation = "DELETE";
        break;
      case 3:
        this.operation = "UPDATE";
        break;
      case 10:
        this.operation = "LOB_WRITE";
        break;
      case 5:
        this.operation = "DDL";
        break;
      case 24:
        this.operation = "LONG_DATA";
        break;
      case 68:
        this.operation = "XML_DOC_BEGIN";
        break;
      case 70:
        this.operation = "XML_DOC_WRITE";
        break;
      case 71:
        this.operation = "XML_DOC_END";
        break;
      default:
        log.info("Database operation {} is not supported.", operation);
        break;
    }
  }

  /**
   * JDBC getLong, getInt and getBoolean return 0 or false for SQL NULL, so a missing SCN,
   * COMMIT_SCN or DATA_OBJ# appears as 0 rather than null.
   */
  public DatabaseOperationRecord(ResultSet resultSet) throws SQLException
  {
    this(resultSet.getLong("SCN"), resultSet.getLong("COMMIT_SCN"),
        resultSet.getString("ROW_ID"), resultSet.getBoolean("CSF"),
        resultSet.getInt("OPERATION_CODE"), resultSet.getString("SEG_OWNER"),
        resultSet.getString("TABLE_NAME"), resultSet.getString("SQL_REDO"),
        resultSet.getString("SEG_NAME"), resultSet.getTimestamp("TIMESTAMP"),
        resultSet.getString("SEG_TYPE_NAME"), resultSet.getLong("DATA_OBJ#"),
        resultSet.getString("TIME"), resultSet.getString("USERNAME"),
        resultSet.getString("INFO"));
  }

  public Long getObjectId()
  {
    return objectId;
  }

  public Long getScn()
  {
    return scn;
  }

  public Long getCommitScn()
  {
    return commitScn;
  }

  public String getRowId()
  {
    return rowId;
  }

  public boolean isCsf()
  {
    return csf;
  }

  public void setCsf(boolean csf)
  {
    this.csf = csf;
  }

  public String getOperation()
  {
    return operation;
  }

  public String getSchema()
  {
    return schema;
  }

  public String getTable()
  {
    return table;
  }

  public String getSql()
  {
    return sql;
  }

  public Timestamp getTimeStamp()
  {
    return timeStamp;
  }

  public int getId()
  {
    return id;
  }

  /**
   * Call once, after the last appendSQL; a second call would read the builder that this call sets
   * to null.
   */
  public void build()
  {
    this.sql = sqlBuilder.toString();
    this.sqlBuilder = null;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  /**
   * Appends with no separator, so each piece must carry its own spacing.
   */
  public void appendSQL(String sql)
  {
    sqlBuilder.append(sql);
  }

  public String getSegName()
  {
    return segName;
  }

  public String getTime()
  {
    return time;
  }

  public String getUserName()
  {
    return userName;
  }

  public String getSegTypeName()
  {
    return segTypeName;
  }

  @Override
  public String toString()
  {
    return "DatabaseOperationRecord{" + "scn=" + scn + ", segName='" + segName
        + '\'' + ", commitScn=" + commitScn + ", rowId='" + rowId + '\''
        + ", schema='" + schema + '\'' + ", table='" + table + '\''
        + ", timeStamp=" + timeStamp + ", segTypeName='" + segTypeName + '\''
        + ", objectId=" + objectId + ", csf=" + csf + ", operation='"
        + operation + '\'' + ", sql='" + sql + '\'' + ", time='" + time + '\''
        + ", userName='" + userName + '\'' + ", id=" + id + '}';
  }

  public String getInfo()
  {
    return info;
  }
}
