/*
 * Carries the filters of a heartbeat-history query in two forms. Jackson builds an instance from
 * dotted JSON names through the annotated constructor and hands the source datastore, schema and
 * entity to HeartbeatInfoBaseDAO. The static createHeartbeatHistoryDataMap instead turns a request
 * map with underscore keys into a FetchHeartbeatHistory model. The getters write the datastores as
 * "source.data.store" and "target.data.store", not as the "source.datastore" and
 * "target.datastore" names the constructor reads.
 */
package com.huawei.cdc.metadata.heartbeat.dao;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.metadata.heartbeat.model.FetchHeartbeatHistory;

import java.util.Map;

public class FetchHeartBeatHistoryInfoDAO extends HeartbeatInfoBaseDAO {


    /**
     * Set once in the constructor; a JSON property absent from the input leaves its field null.
     */
    public final String startTime;
    public final String endTime;
    public final String targetDataStore;

    public final String sourceconnectorname;

    public final String targetconnectorname;

    @JsonCreator
    public FetchHeartBeatHistoryInfoDAO(@JsonProperty("start_time") String startime,
                                        @JsonProperty("end_time") String endtime,
                                        @JsonProperty("source.schema") String sourceSchema,
                                        @JsonProperty("source.entity") String sourceEntity,
                                        @JsonProperty("source.datastore") String sourceDataStore,
                                        @JsonProperty("target.datastore") String targetDataStore,
                                        @JsonProperty("source.connector.name") String sourceconnectorname,
                                        @JsonProperty("target.connector.name") String targetconnectorname) {


        // The source values go to the base class so that its getters serialize them.
        super(sourceDataStore, sourceSchema, sourceEntity);
        this.startTime = startime;
        this.endTime = endtime;
        this.targetDataStore = targetDataStore;
        this.sourceconnectorname = sourceconnectorname;
        this.targetconnectorname = targetconnectorname;
    }
    /**
     * Copies each recognised key of requestData into a new FetchHeartbeatHistory, skips every
     * other key, and leaves unset any field whose key is absent. For {"start_date": "a", "page":
     * "2"} only the start time is set, to "a". Keys here use underscores and
     * "start_date"/"end_date", unlike the constructor's "start_time"/"end_time". requestData must
     * not be null, because keySet is called on it.
     */
    public static FetchHeartbeatHistory createHeartbeatHistoryDataMap(Map<String, String> requestData) {
        FetchHeartbeatHistory heartbeathistory = new FetchHeartbeatHistory();
        for(String key: requestData.keySet()){
            switch (key) {
                case "start_date":
                    // String.valueOf turns a null map value into the text "null", so a key that is
                    // present with no value still sets the field.
                    heartbeathistory.setStartime(String.valueOf(requestData.get("start_date")));
                    break;
                case "source_connectionId":
                    heartbeathistory.setSourceConnectionId(String.valueOf(requestData.get("source_connectionId")));
                    break;
                case "target_connectionId":
                    heartbeathistory.setTargetConnectionId(String.valueOf(requestData.get("target_connectionId")));
                    break;
                case "target_schema":
                    heartbeathistory.setTargetSchema(String.valueOf(requestData.get("target_schema")));
                    break;
                case "end_date":
                    heartbeathistory.setEndtime(String.valueOf(requestData.get("end_date")));
                    break;
                case "source_schema":
                    heartbeathistory.setSourceSchema(String.valueOf(requestData.get("source_schema")));
                    break;
                case "source_datastore":
                    heartbeathistory.setSourceDatastore(String.valueOf(requestData.get("source_datastore")));
                    break;
                case "source_entity":
                    heartbeathistory.setSourceEntity(String.valueOf(requestData.get("source_entity")));
                    break;
                case "target_entity":
                    heartbeathistory.setTargetEntity(String.valueOf(requestData.get("target_entity")));
                    break;
                case "target_datastore":
                    heartbeathistory.setTargetDatastore(String.valueOf(requestData.get("target_datastore")));
                    break;
                case "source_connector_name":
                    heartbeathistory.setSourceConnectorname(String.valueOf(requestData.get("source_connector_name")));
                    break;
                case "target_connector_name":
                    heartbeathistory.setTargetConnecotorname(String.valueOf(requestData.get("target_connector_name")));
                    break;
                default:
                    break;
            }
        }
        return heartbeathistory;
    }

    /**
     * Written as "target.data.store" and left out when null or empty.
     */
    @JsonProperty("target.data.store")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getTargetDataStore() {
        return targetDataStore;
    }

}
