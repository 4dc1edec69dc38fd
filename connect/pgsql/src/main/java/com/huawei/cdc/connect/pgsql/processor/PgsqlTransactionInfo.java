package com.huawei.cdc.connect.pgsql.processor;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

/**
 * This class holds the txId and lsn values for a given record.
 */
public class PgsqlTransactionInfo {

	private String lsn;
	private String txId;
	private Timestamp timestamp = null;

	private static final String BR_OPEN = "{";
	private static final String BR_CLOSE = "}";
	private static final String DQ = "\"";
	private static final String EMPTY = "";

	/**
	 * Sets the lsn and transaction id of the record.
	 *
	 * @param lsn Log sequence number
	 *
	 * @param txId Transaction id
	 */
	public void setTransactionInfo(String lsn, String txId) {
		this.lsn = lsn;
		this.txId = txId;
	}

	/**
	 * Sets transaction timestamp.
	 *
	 * @param timestamp Transaction timestamp
	 */
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Sets transaction timestamp.
	 *
	 * @param timestamp Transaction timestamp in epoch time
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = new Timestamp(timestamp);
	}

	/**
	 * Returns the transaction info in JSON string format
	 *
	 * @return Transaction info as JSON String
	 */
	public String getTransactionInfo() {
		// For example, lsn "0/16B3748" with a null txId gives {"lsn":"0/16B3748","txId":""}.
		// Values are inserted without escaping.
		return BR_OPEN + getField(PgsqlSchemaConst.LSN, lsn) + "," + getField(PgsqlSchemaConst.TXID, txId) + BR_CLOSE;
	}

	/**
	 * Formats the field in JSON String format; a blank value is written as an
	 * empty string.
	 *
	 * @param name The field name
	 * @param value The field value
	 * @return JSON string
	 */
	private String getField(String name, String value) {
		if (StringUtils.isBlank(value)) {
			value = EMPTY;
		}
		return DQ + name + DQ + ":" + DQ + value + DQ;
	}

	/**
	 * The timestamp in string format.
	 *
	 * @return Timestamp string
	 */
	public String getTimestamp() {
		// Empty until one of the setTimestamp methods has been called. After that, the value uses
		// the Timestamp format yyyy-mm-dd hh:mm:ss.fffffffff.
		if(timestamp == null) {
			return EMPTY;
		}
		return timestamp.toString();
	}

}
