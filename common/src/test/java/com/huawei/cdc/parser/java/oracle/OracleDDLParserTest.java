/*
 * Tests OracleDDLParser on DDL in the forms that LogMiner's SQL_REDO and DBMS_METADATA.GET_DDL
 * produce. It checks operation names, object names and table metadata. Unquoted names come back
 * upper-cased, and statements the parser does not capture, such as truncate and grant, give null.
 */
package com.huawei.cdc.parser.java.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.cdc.parser.operations.ddl.AlterTable;
import com.huawei.cdc.parser.operations.ddl.CreateIndex;
import com.huawei.cdc.parser.operations.ddl.DDLOperation;
import com.huawei.cdc.parser.operations.ddl.RenameObject;

import java.util.List;

import org.apache.kafka.connect.data.Struct;
import org.junit.Test;

/**
 * Oracle DDL as LogMiner's SQL_REDO and DBMS_METADATA.GET_DDL give it.
 */
public class OracleDDLParserTest {
  private final OracleDDLParser parser = new OracleDDLParser();

  @Test
  public void getDdlTableWithStorageClausesGivesColumnsAndKey() {
    // The storage, tablespace and segment clauses must be passed over. NUMBER(*,0) gives precision
    // 38, the primary key constraint marks ID as a key, and VARCHAR2(20 BYTE) gives a maximum
    // length of 20.
    String ddl = "\n  CREATE TABLE \"HR\".\"EMP\" \n   (\t\"ID\" NUMBER(*,0) NOT NULL ENABLE, \n"
        + "\t\"NAME\" VARCHAR2(20 BYTE) DEFAULT 'x', \n\t CONSTRAINT \"EMP_PK\" PRIMARY KEY (\"ID\")\n"
        + "  USING INDEX PCTFREE 10 INITRANS 2 MAXTRANS 255 COMPUTE STATISTICS \n"
        + "  STORAGE(INITIAL 65536 NEXT 1048576 MINEXTENTS 1 BUFFER_POOL DEFAULT)\n"
        + "  TABLESPACE \"USERS\"  ENABLE\n   ) SEGMENT CREATION IMMEDIATE \n"
        + "  PCTFREE 10 PCTUSED 40 NOCOMPRESS LOGGING\n  TABLESPACE \"USERS\" ";
    // The table name is qualified in the DDL itself, which gives HR.EMP.
    DDLOperation op = (DDLOperation) parser.parseStatement(ddl, "HR");
    assertEquals("CREATE_TABLE", op.getOperation());
    assertEquals("HR.EMP", op.getName());
    // Columns and constraints are read back from the operation's Struct form, not through getters.
    Struct table = op.toStruct().getStruct("TABLE_METADATA");
    List<Struct> columns = table.getArray("COLUMNS");
    assertEquals(2, columns.size());
    assertEquals(38, (int) columns.get(0).getInt32("PRECISION"));
    assertEquals(true, columns.get(0).getBoolean("IS_KEY"));
    assertEquals(20, (int) columns.get(1).getInt32("CHAR_MAX_LENGTH"));
    assertEquals("EMP_PK", table.<Struct>getArray("CONSTRAINTS").get(0).getString("CONSTRAINT_NAME"));
  }

  @Test
  public void logMinerStatementsGiveOperationsAndUpperCaseNames() {
    // The unquoted t1 becomes T1 without the schema, and the trailing AS clause with its quoted
    // name does not become the name.
    assertEquals("T1", ((DDLOperation) parser.parseStatement("drop table t1 AS \"BIN$xYz==$0\"", "HR")).getName());
    // The cascade constraints and purge options still yield DROP_TABLE.
    assertEquals("DROP_TABLE", parser.parseStatement("drop table \"HR\".\"T1\" cascade constraints purge", "HR")
        .getOperation());

    // Both names in an unquoted rename are upper-cased.
    RenameObject rename = (RenameObject) parser.parseStatement("rename emp to emp2", "HR");
    assertEquals("EMP", rename.getAssociatedTableName());
    assertEquals("EMP2", rename.getNewObjectName());

    // A quoted new name keeps its case, so "Emp3" is not upper-cased.
    AlterTable alter = (AlterTable) parser.parseStatement("ALTER TABLE \"HR\".\"EMP\" RENAME TO \"Emp3\"", "HR");
    assertEquals("RENAME_TABLE", alter.alterOperation);
    assertEquals("Emp3", alter.getNewName());
    // Constraint states and USING INDEX defeat the full parse; the names are still read.
    AlterTable addKey = (AlterTable) parser.parseStatement(
        "alter table emp add constraint pk primary key (id) using index tablespace users enable", "HR");
    // The table name is read as EMP even though the full parse fails.
    assertEquals("EMP", addKey.getAssociatedTableName());

    // Both the index name and the table name take their schema from the quoted DDL, and PCTFREE
    // and TABLESPACE are passed over.
    CreateIndex index = (CreateIndex) parser.parseStatement(
        "CREATE UNIQUE INDEX \"HR\".\"I1\" ON \"HR\".\"EMP\" (\"NAME\") PCTFREE 10 TABLESPACE \"USERS\"", "HR");
    assertEquals("HR.EMP", index.indexMetadata.getTableName());
    assertEquals("HR.I1", index.getName());

    // For drop and alter index, only the operation name is checked.
    assertEquals("DROP_INDEX", parser.parseStatement("drop index i1", "HR").getOperation());
    assertEquals("ALTER_INDEX", parser.parseStatement("alter index i1 rebuild", "HR").getOperation());
    // Statements the parser does not capture return null rather than throwing.
    assertNull(parser.parseStatement("truncate table emp", "HR"));
    assertNull(parser.parseStatement("grant select on emp to scott", "HR"));
  }
}
