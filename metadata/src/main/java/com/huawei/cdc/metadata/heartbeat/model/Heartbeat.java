/*
 * JPA entity for the Heartbeat table that adds a database-generated integer key to the fields
 * inherited from HeartbeatBase. getInstance turns a row into a HeartBeatResponse. It copies the
 * task, datastore, schema, entity, lag and submission fields directly and passes only the target
 * commit time through HeartbeatUtils.valueOf. toString hands the label and id to the base class's
 * printObject.
 */
package com.huawei.cdc.metadata.heartbeat.model;

import com.huawei.cdc.common.heartbeat.HeartBeatResponse;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.models.common.HeartbeatBase;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Heartbeat table Model class.
 */
@Entity
@Table(name = "Heartbeat")
public class Heartbeat extends HeartbeatBase {

	private static final long serialVersionUID = 1L;
	
	/**
	 * With IDENTITY generation the database assigns the id on insert, so an entity that has not
	 * been saved and has not had setId called holds a null id, and getInstance copies that null.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID", columnDefinition = "serial")
	private Integer id;

	/**
	 * Builds a heartbeat response from the given entity.
	 *
	 * @param heartbeat source entity, may be null
	 * @return Object response, left empty when heartbeat is null
	 */
	public static Object getInstance(Heartbeat heartbeat) {
		// The response is created before the null check, so a null heartbeat yields an empty
		// response rather than null. The declared return type is Object, so callers must cast it
		// to reach the response setters and getters.
		HeartBeatResponse hbResponse = new HeartBeatResponse();
		if (heartbeat != null) {
			hbResponse.setLazyUid(heartbeat.getLazyUid());
			hbResponse.setSourceDatastore(heartbeat.getSourceDatastore());
			hbResponse.setSourceEntity(heartbeat.getSourceEntity());
			hbResponse.setSourceTaskId(heartbeat.getSourceTaskId());
			hbResponse.setSourceSchema(heartbeat.getSourceSchema());
			hbResponse.setTargetDatastore(heartbeat.getTargetDatastore());
			hbResponse.setTargetEntity(heartbeat.getTargetEntity());
			hbResponse.setTargetSchema(heartbeat.getTargetSchema());
			hbResponse.setTargetTaskId(heartbeat.getTargetTaskId());
			hbResponse.setSubmissionId(heartbeat.getSubmissionId());
			hbResponse.setKafkaTargetLag(heartbeat.getKafkaTargetLag());
			hbResponse.setTotalLag(heartbeat.getTotalLag());
			hbResponse.setSrcKafkaLag(heartbeat.getSrcKafkaLag());
			hbResponse.setId(heartbeat.getId());
			// Only this field is converted. The source commit time, Kafka commit time, connection
			// ids and audit fields are not copied into the response.
			hbResponse.setTargetCommitTime(
					HeartbeatUtils.valueOf(heartbeat.getTargetCommitTime()));
		}
		return hbResponse;
	}

	@Override
	public String toString() {
		return this.printObject("Heartbeat", this.id);
	}

	public void setId(Integer id) {
		this.id = id;

	}

	public Integer getId() {
		return this.id;
	}

}
