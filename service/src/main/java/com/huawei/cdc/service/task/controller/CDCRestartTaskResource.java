/*
 * Handles the two restart-identifier calls. Each call opens its own CDCRestartTaskDAO, which
 * try-with-resources closes, and then rejects a blank connector name or task id. A RestException
 * becomes a 400 ErrorResponse, while other exceptions leave the method uncaught. Storing is an
 * upsert keyed on the connector name and task id, found through getPreviousEntry.
 */
package com.huawei.cdc.service.task.controller;

import com.huawei.cdc.common.metadata.util.TaskConstants;
import com.huawei.cdc.metadata.models.CdcRestartTaskEntity;
import com.huawei.cdc.metadata.task.CDCRestartTaskDAO;
import com.huawei.cdc.metadata.task.RestartTaskEntity;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.validation.EntityConvertor;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints (the paths of TaskConstants) that source tasks call through ConnectorClient: a stopping task
 * stores the record identifiers it failed at and had last processed (one entry per connector and
 * task, replaced on each report), and a task reads its entry back.
 */
@RestController
public class CDCRestartTaskResource {
    public static final Logger log = LoggerFactory.getLogger(CDCRestartTaskResource.class);

    @ResponseBody
    @PostMapping(value = TaskConstants.FAILED_TASK_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> updateFailedTask(@RequestBody Map<String, Object> taskParameters) {
        // The DAO is closed on every exit, including when validation throws.
        try (CDCRestartTaskDAO restartTaskDAO = new CDCRestartTaskDAO()) {
            // The body is converted before validation, so conversion errors surface before the
            // blank checks.
            CdcRestartTaskEntity task = EntityConvertor.getRestartTaskBean(taskParameters);
            validateTask(task.getConnectorName(), task.getTaskId());
            CdcRestartTaskEntity previous = restartTaskDAO.getPreviousEntry(task.getConnectorName(), task.getTaskId());
            if (previous == null) {
                task = restartTaskDAO.insert(task);
            } else {
                // Copying id and createDate makes update overwrite the stored row while keeping
                // its first creation date. For example, if the previous row is id 7, the new
                // report is saved as id 7.
                task.setId(previous.getId());
                task.setCreateDate(previous.getCreateDate());
                // The returned entity, not the request's copy, is what the reply is built from.
                task = restartTaskDAO.update(task);
            }
            log.info("Stored identifiers of task {} of connector {}", task.getTaskId(), task.getConnectorName());
            return new ResponseEntity<>(RestartTaskEntity.getInstance(task), HttpStatus.OK);
        } catch (RestException e) {
            log.error("Failed to store the identifiers of a task {}", e.toString());
            return new ResponseEntity<>(new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()),
                HttpStatus.BAD_REQUEST);
        }
    }

    @ResponseBody
    @PostMapping(value = TaskConstants.GET_IDENTIFIER_PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getIdentifier(@RequestBody Map<String, Object> taskParameters) {
        try (CDCRestartTaskDAO restartTaskDAO = new CDCRestartTaskDAO()) {
            // A non-string value fails this cast with ClassCastException, which the RestException
            // catch does not handle.
            String connectorName = (String) taskParameters.get(TaskConstants.CONNECTOR_NAME);
            String taskId = (String) taskParameters.get(TaskConstants.TASK_ID);
            validateTask(connectorName, taskId);
            // getPreviousEntry can return null when nothing is stored for the pair, and that null
            // is handed to getInstance as it is.
            return new ResponseEntity<>(RestartTaskEntity.getInstance(restartTaskDAO.getPreviousEntry(connectorName,
                taskId)), HttpStatus.OK);
        } catch (RestException e) {
            log.error("Failed to read the identifiers of a task {}", e.toString());
            return new ResponseEntity<>(new ErrorResponse(e.getCode(), e.getMessage(), e.getTrace()),
                HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Blank means null, empty or whitespace only. The connector name is checked first, so when
     * both are missing the error names the connector name, with code 102.
     */
    private static void validateTask(String connectorName, String taskId) {
        if (StringUtils.isBlank(connectorName)) {
            throw new ParameterException(102, TaskConstants.CONNECTOR_NAME);
        }
        if (StringUtils.isBlank(taskId)) {
            throw new ParameterException(102, TaskConstants.TASK_ID);
        }
    }
}
