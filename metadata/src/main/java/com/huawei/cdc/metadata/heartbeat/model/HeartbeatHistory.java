/*
 * JPA entity for the HeartbeatHistory table that stores copies of Heartbeat rows and shares their
 * column fields through HeartbeatBase. getHeartbeatHistory builds an entry field by field from a
 * Heartbeat, copying its id, location fields, commit times, lags, audit fields, connection ids,
 * lazy uid and submission id. Unlike Heartbeat, the id here has no generator, so it has to be set
 * before the entity is persisted, and the copy method takes it from the heartbeat.
 */
package com.huawei.cdc.metadata.heartbeat.model;

import com.huawei.cdc.metadata.models.common.HeartbeatBase;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Heartbeat history entity.
 */
@Entity
@Table(name = "HeartbeatHistory")
public class HeartbeatHistory extends HeartbeatBase {

	private static final long serialVersionUID = 1L;
	@Id
	@Column(name = "ID")
	private Integer id;

	/**
	 * Copies a heartbeat into a history entry.
	 *
	 * @param heartbeat
	 *            Heartbeat
	 * @return HeartbeatHistory, or null when heartbeat is null
	 */

	public static HeartbeatHistory getHeartbeatHistory(Heartbeat heartbeat) {
		// A null heartbeat returns null, not an empty entry, which differs from
		// Heartbeat.getInstance.
		if(heartbeat == null) {
			return null;
		}
		HeartbeatHistory heartbeatHistory = new HeartbeatHistory();
		// Fields are copied one by one, so a base field without a line here keeps its default
		// value in the history entry.
		heartbeatHistory.setId(heartbeat.getId());
		heartbeatHistory.setSourceDatastore(heartbeat.getSourceDatastore());
		heartbeatHistory.setSourceSchema(heartbeat.getSourceSchema());
		heartbeatHistory.setSourceEntity(heartbeat.getSourceEntity());
		heartbeatHistory.setSourceCommitTime(heartbeat.getSourceCommitTime());
		heartbeatHistory.setSourceTaskId(heartbeat.getSourceTaskId());
		heartbeatHistory.setTargetDatastore(heartbeat.getTargetDatastore());
		heartbeatHistory.setTargetSchema(heartbeat.getTargetSchema());
		heartbeatHistory.setTargetEntity(heartbeat.getTargetEntity());
		heartbeatHistory.setTargetCommitTime(heartbeat.getTargetCommitTime());
		heartbeatHistory.setTargetTaskId(heartbeat.getTargetTaskId());
		heartbeatHistory.setSrcKafkaLag(heartbeat.getSrcKafkaLag());
		heartbeatHistory.setKafkaTargetLag(heartbeat.getKafkaTargetLag());
		heartbeatHistory.setTotalLag(heartbeat.getTotalLag());
		heartbeatHistory.setCreateDate(heartbeat.getCreateDate());
		heartbeatHistory.setCreatedUser(heartbeat.getCreatedUser());
		heartbeatHistory.setUpdateDate(heartbeat.getUpdateDate());
		heartbeatHistory.setUpdatedUser(heartbeat.getUpdatedUser());
		heartbeatHistory.setKafkaCommitTime(heartbeat.getKafkaCommitTime());
		heartbeatHistory.setSourceConnectionId(heartbeat.getSourceConnectionId());
		heartbeatHistory.setTargetConnectionId(heartbeat.getTargetConnectionId());
		heartbeatHistory.setLazyUid(heartbeat.getLazyUid());
		heartbeatHistory.setSubmissionId(heartbeat.getSubmissionId());
		return heartbeatHistory;
	}

	public void setId(Integer id) {
		this.id = id;

	}

	public Integer getId() {
		return this.id;
	}

	@Override
	public String toString() {
		// Uses the same printObject format as Heartbeat, differing only in the label.
		return this.printObject("HeartbeatHistory", this.id);
	}

}
