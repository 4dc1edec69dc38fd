package com.huawei.cdc.parser.java.oracle;

import com.huawei.cdc.common.lob.LobUtils;
import com.huawei.cdc.parser.operations.lob.LOBOperation;

import java.util.Locale;
import java.util.regex.Matcher;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads LogMiner's LOB write block (SQL_REDO of a LOB_WRITE row), e.g.
 * <pre>
 * DECLARE loc_c CLOB; buf_c VARCHAR2(6); ...
 * BEGIN select "DOC" into loc_c from "HR"."T" where "ID" = '1' for update;
 * buf_c := 'text'; dbms_lob.write(loc_c, 4, 1, buf_c); END;
 * </pre>
 * The column and condition come from the select, the type from the locator's declaration, and the
 * data from the buffer assignment: the HEXTORAW digits for BLOB, the unescaped text otherwise.
 */
public class LOBParser {
  private static final String SELECT_PATTERN = "(?s)\\bselect\\b.*?\\bfor\\s+update\\b";
  private static final String TEXT_PATTERN = LobUtils.WRITE_LOB_CHR_PATTERN.replace("buf_c", "buf_\\w+");

  /**
   * Parses one LOB write block.
   *
   * @param sql the block
   * @return the write
   * @throws IllegalArgumentException when the block has no readable select ... for update
   */
  public LOBOperation parseStatement(String sql) {
    Matcher select = LobUtils.reMatcher(sql, SELECT_PATTERN);
    if (!select.find()) {
      throw new IllegalArgumentException("No select ... for update in LOB write: " + sql);
    }
    PlainSelect plainSelect;
    try {
      Statement statement = CCJSqlParserUtil.parse(select.group());
      plainSelect = (PlainSelect) ((Select) statement).getSelectBody();
    } catch (JSQLParserException | ClassCastException e) {
      throw new IllegalArgumentException("LOB write select not parsed: " + select.group(), e);
    }
    String column = StringUtils.unwrap(plainSelect.getSelectItems().get(0).toString(), '"')
        .toUpperCase(Locale.ROOT);
    String locator = plainSelect.getIntoTables().get(0).getName();
    String type = LobUtils.reMatcher(sql, "\\b" + locator + "\\s+(NCLOB|CLOB|BLOB)\\b", 1)
        .toUpperCase(Locale.ROOT);
    String data;
    if ("BLOB".equals(type)) {
      data = LobUtils.reMatcher(sql, LobUtils.WRITE_LOB_HEX_PATTERN, 1);
    } else {
      data = LobUtils.reMatcher(sql, TEXT_PATTERN, 1).replace("''", "'");
    }
    return new LOBOperation(column, plainSelect.getWhere().toString(), type, data);
  }
}
