package com.huawei.cdc.service.job.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of the topic.table.mapping source property, e.g. {"topicName":"t1","tableName":"tb1"}.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopicTableMappingBO {

    private String topicName;
    private String tableName;
}
