/*
 * Tests that DMLParser turns Oracle redo SQL for insert, update and delete into ordered
 * column-to-value maps for the after and before images. It also tests that LOBParser extracts the
 * column, LOB type, where condition and data from an anonymous block that writes a LOB. Each test
 * builds its statement text inline and checks the parsed fields.
 */
package com.huawei.cdc.parser.java.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.cdc.parser.operations.dml.DMLOperation;
import com.huawei.cdc.parser.operations.lob.LOBOperation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Oracle SQL_REDO inserts, updates and deletes, and LogMiner LOB write blocks.
 */
public class DMLAndLOBParserTest {
  /**
   * JUnit creates a new instance for each test method, so every test gets its own parsers.
   */
  private final DMLParser dmlParser = new DMLParser();
  private final LOBParser lobParser = new LOBParser();

  @Test
  public void insertValuesFollowTheCalciteConventions() {
    // Each of the seven columns tests one value form. A doubled quote is unescaped and NULL
    // becomes null. Function calls are kept as text, with the space after the comma dropped. A
    // TIMESTAMP literal is reduced to its quoted text.
    DMLOperation op = dmlParser.parseStatement("insert into \"HR\".\"T\"(\"A\",\"B\",\"C\",\"D\",\"E\",\"F\",\"G\")"
        + " values ('it''s',NULL,TO_DATE('2020-01-01 10:00:00', 'YYYY-MM-DD HH24:MI:SS'),"
        + "TO_TIMESTAMP('2020-01-01 10:00:00.12'),HEXTORAW('0aff'),EMPTY_CLOB(),"
        + "TIMESTAMP '2021-11-17 19:46:24.1644 +08:00')");
    Map<String, String> data = op.getData();
    // The map type is checked because key order must follow the column list, A through G.
    assertTrue(data instanceof LinkedHashMap);
    assertEquals("[A, B, C, D, E, F, G]", data.keySet().toString());
    assertEquals("it's", data.get("A"));
    assertNull(data.get("B"));
    assertEquals("TO_DATE('2020-01-01 10:00:00','YYYY-MM-DD HH24:MI:SS')", data.get("C"));
    assertEquals("TO_TIMESTAMP('2020-01-01 10:00:00.12')", data.get("D"));
    assertEquals("HEXTORAW('0aff')", data.get("E"));
    assertEquals("EMPTY_CLOB()", data.get("F"));
    assertEquals("2021-11-17 19:46:24.1644 +08:00", data.get("G"));
    // An insert fills only the after image.
    assertTrue(op.getBeforeData().isEmpty());
  }

  @Test
  public void updateAndDeleteReadTheWhereClauseIntoBefore() {
    // The set list becomes the data and the where clause becomes the before image. "= NULL" is
    // read as null, and the number 3 is kept as the text "3".
    DMLOperation update = dmlParser.parseStatement(
        "update \"HR\".\"T\" set \"A\" = '1', \"B\" = NULL where \"A\" = '2' and \"C\" = NULL and \"D\" = 3");
    assertEquals("{A=1, B=null}", update.getData().toString());
    assertEquals("{A=2, C=null, D=3}", update.getBeforeData().toString());
    // A delete fills only the before image. The "T". qualifier is stripped from column A, and IS
    // NULL is read as null.
    DMLOperation delete = dmlParser.parseStatement("delete from \"HR\".\"T\" where \"T\".\"A\" = 'x' and \"B\" IS NULL");
    assertEquals("{A=x, B=null}", delete.getBeforeData().toString());
    assertTrue(delete.getData().isEmpty());
  }

  @Test(expected = IllegalArgumentException.class)
  public void nonDmlIsRejected() {
    // A select is not DML, so parsing throws IllegalArgumentException.
    dmlParser.parseStatement("select * from \"HR\".\"T\"");
  }

  @Test
  public void lobWriteBlocksGiveColumnConditionTypeAndData() {
    // A shared declaration of a CLOB and a BLOB locator and their buffers, placed in front of both
    // blocks.
    String declare = "DECLARE \n loc_c CLOB; \n buf_c VARCHAR2(6156); \n loc_b BLOB; \n buf_b RAW(6156); \nBEGIN\n";
    // The condition drops "for update", upper-cases "and" to AND, and keeps the double space
    // inside 'a  b'. The buffer literal keeps its embedded newline, and its doubled quote becomes
    // a single quote.
    LOBOperation clob = lobParser.parseStatement(declare
        + " select \"DOC\" into loc_c from \"HR\".\"T\" where \"ID\" = '1' and \"N\" = 'a  b' for update;\n"
        + " buf_c := 'it''s\nline 2';\n  dbms_lob.write(loc_c, 12, 1, buf_c);\nEND;");
    assertEquals("DOC", clob.getColumn());
    assertEquals("CLOB", clob.getType());
    assertEquals("\"ID\" = '1' AND \"N\" = 'a  b'", clob.getCondition());
    assertEquals("it's\nline 2", clob.getData());

    // For a BLOB the HEXTORAW wrapper is removed, leaving the hex text "0aff10" as the data.
    LOBOperation blob = lobParser.parseStatement(declare
        + " select \"IMG\" into loc_b from \"HR\".\"T\" where \"ID\" = '1' for update;\n"
        + " buf_b := HEXTORAW('0aff10');\n  dbms_lob.write(loc_b, 3, 1, buf_b);\nEND;");
    assertEquals("IMG", blob.getColumn());
    assertEquals("BLOB", blob.getType());
    assertEquals("0aff10", blob.getData());
  }
}
