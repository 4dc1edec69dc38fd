package com.huawei.cdc.parser.java.oracle;

import com.huawei.cdc.parser.operations.dml.DMLOperation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads an Oracle SQL_REDO insert, update or delete into column maps. It serves where Calcite
 * fails, e.g. on TIMESTAMP '... +08:00' literals. Keys are upper-case column names without quotes
 * or table prefix. Values: null for NULL, the unescaped text of a string literal, the quoted text
 * of a TIMESTAMP/DATE literal without keyword and quotes, a function call as NAME(arg,arg) with
 * its arguments as written (HEXTORAW('0AFF'), EMPTY_CLOB()), anything else as written. An
 * update's or delete's WHERE terms (col = value, col IS NULL, joined by AND) fill the before map.
 */
public class DMLParser {

  /**
   * Parses one statement.
   *
   * @param sql the statement; a trailing ';' is allowed
   * @return the operation
   * @throws IllegalArgumentException when the text is not an insert, update or delete this parser
   *     reads
   */
  public DMLOperation parseStatement(String sql) {
    Statement statement;
    try {
      statement = CCJSqlParserUtil.parse(StringUtils.removeEnd(sql.trim(), ";"));
    } catch (JSQLParserException e) {
      throw new IllegalArgumentException("DML not parsed: " + sql, e);
    }
    LinkedHashMap<String, String> data = new LinkedHashMap<>();
    LinkedHashMap<String, String> before = new LinkedHashMap<>();
    if (statement instanceof Insert) {
      Insert insert = (Insert) statement;
      if (!(insert.getItemsList() instanceof ExpressionList)) {
        throw new IllegalArgumentException("Insert without one VALUES row: " + sql);
      }
      List<Expression> values = ((ExpressionList) insert.getItemsList()).getExpressions();
      List<Column> columns = insert.getColumns();
      for (int i = 0; i < columns.size(); i++) {
        data.put(columnName(columns.get(i)), value(values.get(i)));
      }
      return operation("INSERT", insert.getTable(), data, before);
    }
    if (statement instanceof Update) {
      Update update = (Update) statement;
      for (UpdateSet set : update.getUpdateSets()) {
        for (int i = 0; i < set.getColumns().size(); i++) {
          data.put(columnName(set.getColumns().get(i)), value(set.getExpressions().get(i)));
        }
      }
      where(update.getWhere(), before);
      return operation("UPDATE", update.getTable(), data, before);
    }
    if (statement instanceof Delete) {
      Delete delete = (Delete) statement;
      where(delete.getWhere(), before);
      return operation("DELETE", delete.getTable(), data, before);
    }
    throw new IllegalArgumentException("It must be an insert, update or delete SQL, sql:" + sql);
  }

  private static DMLOperation operation(String operation, Table table,
      LinkedHashMap<String, String> data, LinkedHashMap<String, String> before) {
    String schema = table.getSchemaName() == null ? null : unquote(table.getSchemaName());
    return new DMLOperation(operation, schema, unquote(table.getName()), data, before);
  }

  private static void where(Expression expression, LinkedHashMap<String, String> before) {
    if (expression == null) {
      return;
    }
    if (expression instanceof AndExpression) {
      where(((AndExpression) expression).getLeftExpression(), before);
      where(((AndExpression) expression).getRightExpression(), before);
    } else if (expression instanceof EqualsTo
        && ((EqualsTo) expression).getLeftExpression() instanceof Column) {
      EqualsTo equalsTo = (EqualsTo) expression;
      before.put(columnName((Column) equalsTo.getLeftExpression()), value(equalsTo.getRightExpression()));
    } else if (expression instanceof IsNullExpression && !((IsNullExpression) expression).isNot()
        && ((IsNullExpression) expression).getLeftExpression() instanceof Column) {
      before.put(columnName((Column) ((IsNullExpression) expression).getLeftExpression()), null);
    } else {
      throw new IllegalArgumentException("Unsupported WHERE term: " + expression);
    }
  }

  private static String value(Expression expression) {
    if (expression instanceof NullValue) {
      return null;
    }
    if (expression instanceof StringValue) {
      return ((StringValue) expression).getNotExcapedValue();
    }
    if (expression instanceof DateTimeLiteralExpression) {
      return StringUtils.unwrap(((DateTimeLiteralExpression) expression).getValue(), "'");
    }
    if (expression instanceof Function) {
      Function function = (Function) expression;
      ExpressionList parameters = function.getParameters();
      String arguments = parameters == null ? "" : parameters.getExpressions().stream()
          .map(Object::toString).collect(Collectors.joining(","));
      return function.getName() + "(" + arguments + ")";
    }
    if (expression instanceof Column) {
      return unquote(((Column) expression).getColumnName());
    }
    return expression.toString();
  }

  private static String columnName(Column column) {
    return unquote(column.getColumnName()).toUpperCase(Locale.ROOT);
  }

  private static String unquote(String identifier) {
    return StringUtils.unwrap(StringUtils.unwrap(identifier, '"'), '`');
  }
}
