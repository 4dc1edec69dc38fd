/*
 * JPA entity mapped to the FetchHeartbeatHistory table that holds one row of source and target
 * replication details, including a start and end time, all as plain strings. Lombok generates
 * getters, setters, equals and hashCode over every instance field. Two rows therefore compare
 * equal only when all twelve string columns match, with nulls matching nulls. toString is written
 * by hand and prints the same twelve fields in declaration order.
 */
package com.huawei.cdc.metadata.heartbeat.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Entity with heartbeat history rows fetched for a time range.
 */
@Getter
@Setter
@EqualsAndHashCode
@Entity
@Table(name = "FetchHeartbeatHistory")
public class FetchHeartbeatHistory implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The time bounds are stored as strings, so any parsing or ordering of them happens outside
	 * this entity.
	 */
	@Column(name = "START_TIME") private String startime;
	@Column(name = "END_TIME") private String endtime;
	@Column(name = "SOURCE_DATASTORE") private String sourceDatastore;
	@Column(name = "SOURCE_SCHEMA") private String sourceSchema;
	@Column(name = "SOURCE_ENTITY") private String sourceEntity;
	@Column(name = "TARGET_ENTITY") private String targetEntity;
	@Column(name = "TARGET_DATASTORE") private String targetDatastore;
	@Column(name = "SOURCE_CONNECTOR") private String sourceConnectorname;
	@Column(name = "TARGET_CONNECTOR") private String targetConnecotorname;
	@Column(name = "TARGET_CONNECTION_ID") private String targetConnectionId;
	@Column(name = "SOURCE_CONNECTION_ID") private String sourceConnectionId;
	@Column(name = "TARGET_SCHEMA") private String targetSchema;

	@Override
	public String toString() {
		// Each value is wrapped in single quotes, and a null field prints as 'null' because string
		// concatenation renders null that way.
		return "FetchHeartbeatHistory{" + "startime='" + startime + '\''
				+ ", endtime='" + endtime + '\''
				+ ", sourceDatastore='" + sourceDatastore + '\''
				+ ", sourceSchema='" + sourceSchema + '\''
				+ ", sourceEntity='" + sourceEntity + '\''
				+ ", targetEntity='" + targetEntity + '\'' 
				+ ", targetDatastore='" + targetDatastore + '\''
				+ ", sourceConnectorname='" + sourceConnectorname + '\''
				+ ", targetConnecotorname='"+ targetConnecotorname + '\''
				+ ", targetConnectionId='" + targetConnectionId + '\''
				+ ", sourceConnectionId='" + sourceConnectionId + '\''
				+ ", targetSchema='" + targetSchema + '\''
				+ '}';
	}
}
