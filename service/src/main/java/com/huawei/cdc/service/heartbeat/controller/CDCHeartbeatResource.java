/*
 * Exposes heartbeat records over REST under /api/v1/cdl/heartbeat and hands all storage to the
 * injected HeartbeatDBUtil. The POST and PUT endpoints parse the raw JSON body into a map and
 * check it with validateRequestBody. They then build a Heartbeat with
 * HeartbeatInfoDAO.createHeartbeatData and convert the stored result back with
 * convertToHeartbeatInfo. The read endpoints fetch one heartbeat, all of them or a filtered
 * history, and wrap lists in a HeartbeatInfoList together with their size.
 */
package com.huawei.cdc.service.heartbeat.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.metadata.heartbeat.HeartbeatDBUtil;
import com.huawei.cdc.metadata.heartbeat.HeartbeatInfoList;
import com.huawei.cdc.metadata.heartbeat.dao.FetchHeartBeatHistoryInfoDAO;
import com.huawei.cdc.metadata.heartbeat.dao.HeartbeatInfoDAO;
import com.huawei.cdc.metadata.heartbeat.model.FetchHeartbeatHistory;
import com.huawei.cdc.metadata.heartbeat.model.Heartbeat;
import com.huawei.cdc.metadata.heartbeat.model.HeartbeatHistory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/cdl")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class CDCHeartbeatResource {
	private static final String HEARTBEAT = "heartbeat";
	private static final String ID = "id";
	private static final String HISTORY = "history";
	private static final String HEARTBEAT_IDENTIFIER = "identifier";
	// The paths resolve to /heartbeat, /heartbeat/id, /heartbeat/id/{id}, /heartbeat/{identifier}
	// and /heartbeat/history, all below the class-level /api/v1/cdl prefix.
	private static final String HEARTBEAT_PATH = "/" +HEARTBEAT;
	private static final String HEARTBEAT_ID_PATH = HEARTBEAT_PATH+"/"+ID;
	private static final String GET_ONE_HEARTBEAT_PATH = HEARTBEAT_ID_PATH +"/{"+ID+"}";
	// /heartbeat/{identifier} overlaps the other GET paths, and Spring prefers the literal
	// /heartbeat/history, so history requests never reach getExistingHeartbeat.
	private static final String GET_EXISTING_HEARTBEAT = HEARTBEAT_PATH +"/{"+HEARTBEAT_IDENTIFIER+"}";
	private static final String HEARTBEAT_HISTORY_PATH = "/"+HEARTBEAT+"/"+HISTORY;

	@Autowired
	HeartbeatDBUtil heartbeatDBUtil;

	@ResponseBody
	@PostMapping(value = HEARTBEAT_PATH, produces = MediaType.APPLICATION_JSON)
	public HeartbeatInfoDAO persistHeartbeat(@RequestBody String requestBody) throws Exception {
		// The body is read as a generic map so validateRequestBody can check each key by name
		// before a Heartbeat is built; malformed JSON throws here and leaves the method.
		Map<String, Object> heartbeatInfoMap =(Map)new ObjectMapper().readValue(requestBody, new TypeReference<Map<String,Object>>(){});
		validateRequestBody(heartbeatInfoMap);
		Heartbeat requestData = HeartbeatInfoDAO.createHeartbeatData(heartbeatInfoMap);
		Heartbeat response = heartbeatDBUtil.insert(requestData);
		return HeartbeatInfoDAO.convertToHeartbeatInfo(response);
	}

	@ResponseBody
	@GetMapping(HEARTBEAT_PATH)
	public HeartbeatInfoList getHeartbeats() {
		List<Heartbeat> heartbeats = heartbeatDBUtil.getAllHeartbeats();
		// The count passed to HeartbeatInfoList is the size of the full list, because no paging is
		// applied.
		return new HeartbeatInfoList(heartbeats.size(), heartbeats.stream().map(s -> HeartbeatInfoDAO.convertToHeartbeatInfo(s))
				.collect(Collectors.toList()));
	}

	@ResponseBody
	@GetMapping(GET_ONE_HEARTBEAT_PATH)
	public HeartbeatInfoDAO getHeartbeats(@PathVariable(ID) String id) {
		// Validation runs before Integer.parseInt; a digit string too large for an int would still
		// throw NumberFormatException at the parse.
		EndpointInputValidator.validateNumeric(ID,  id);
		Heartbeat heartbeat = heartbeatDBUtil.getHeartbeat(Integer.parseInt(id));
		return HeartbeatInfoDAO.convertToHeartbeatInfo(heartbeat);
	}

	@ResponseBody
	@GetMapping(value = GET_EXISTING_HEARTBEAT)
	public ResponseEntity<Object> getExistingHeartbeat(@PathVariable(HEARTBEAT_IDENTIFIER) String identifier) {
		if (identifier != null) {
			// The lookup uses the identifier text rather than the numeric id, and
			// Heartbeat.getInstance shapes the result for the 200 response.
			Heartbeat heartbeat = heartbeatDBUtil.getOldHeartbeatForUpdate(identifier);
			return new ResponseEntity<>(Heartbeat.getInstance(heartbeat), HttpStatus.OK);
		}
		return null;
	}
	@ResponseBody
	@PutMapping(value = HEARTBEAT_ID_PATH, produces = MediaType.APPLICATION_JSON)
	public HeartbeatInfoDAO updateHeartbeat(@RequestBody String requestBody) throws Exception {
		Map<String, Object> heartbeatInfoMap = (Map) new ObjectMapper().readValue(requestBody, new TypeReference<Map<String, Object>>(){});
		validateRequestBody(heartbeatInfoMap);
		Heartbeat requestData = HeartbeatInfoDAO.createHeartbeatData(heartbeatInfoMap);
		Heartbeat response = heartbeatDBUtil.update(requestData);
		// When update yields null, the method returns null, and Spring answers with status 200 and
		// an empty body.
		if (response == null) return null;
		return HeartbeatInfoDAO.convertToHeartbeatInfo(response);
	}

	// Only recognised keys are checked, and unknown keys pass unchecked. Each value is turned into
	// text with String.valueOf, so a JSON null is validated as the text "null".
	private void validateRequestBody(Map<String, Object> heartbeatInfoMap) {

		for(Map.Entry<String, Object> heartbeatInfoEntry : heartbeatInfoMap.entrySet()) {
			String param = heartbeatInfoEntry.getKey();

			// Keys in the first group must be non-empty with no special characters. A numeric key,
			// e.g. "total.lag": 42 checked as "42", falls through into default after
			// validateNumeric, whose continue moves on to the next entry.
			switch(param) {
			case "source.data.store":
			case "source.schema":
			case "source_entity":
			case "source.task.id":
			case "target.data.store":
			case "target.schema":
			case "target.entity":
			case "target.task.id":
			case "lazy.uid":
				EndpointInputValidator.validateNonEmptyNoSpecialCharacters(param, String.valueOf(heartbeatInfoEntry.getValue()));
				continue;
			case "source.commit.time":
			case "target.commit.time":
			case "kafka.commit.time":
			case "source.kafka.lag":
			case "kafka.target.lag":
			case "total.lag":
			case "target.connectionid":
			case "source.connectionid":
			case "job.execution.id":
				EndpointInputValidator.validateNumeric(param, String.valueOf(heartbeatInfoEntry.getValue()));
			default:
				continue;
			}
		}

	}


	@ResponseBody
	@GetMapping(HEARTBEAT_HISTORY_PATH)
	public HeartbeatInfoList fetchHeartBeatHistoryGet(@RequestParam Map<String,String> customQuery) throws Exception {

		// The connection ids use camelCase query names and the rest use snake_case; start_date and
		// end_date are optional and may stay null.
		String sourceConnectionId = customQuery.get("sourceConnectionId");
		String targetConnectionId = customQuery.get("targetConnectionId");
		String startDate = customQuery.get("start_date");
		String endDate = customQuery.get("end_date");
		String sourceSchema = customQuery.get("source_schema");
		String targetSchema = customQuery.get("target_schema");
		String sourceEntity = customQuery.get("source_entity");
		String targetEntity = customQuery.get("target_entity");
		String sourceConnector = customQuery.get("source_connector_name");
		String targetConnector = customQuery.get("target_connector_name");

		// The eight filters other than the dates must be non-blank, and the error message echoes
		// every value, e.g. source_schema=null.
		if (StringUtils.isBlank(sourceConnectionId) || StringUtils.isBlank(targetConnectionId) || StringUtils.isBlank(sourceSchema) ||
				StringUtils.isBlank(targetSchema) || StringUtils.isBlank(sourceConnector) || StringUtils.isBlank(targetConnector) ||
				StringUtils.isBlank(sourceEntity) || StringUtils.isBlank(targetEntity)) {
			throw new BadRequestException("Mandatory Fields are null or Empty !!"
					+ " sourceConnectionId=" + sourceConnectionId + " ,targetConnectionId=" + targetConnectionId
					+ ", source_schema=" + sourceSchema
					+ ", target_schema=" + targetSchema
					+ ", source_entity=" + sourceEntity + ", target_entity=" + targetEntity
					+ ", source_connector_name=" + sourceConnector
					+ ",target_connector_name=" + targetConnector );
		}


		// Only schema, entity and connector names get the special-character check; the two
		// connection ids are checked only for blankness.
		Map<String, String> paramToValueMap = new HashMap<>();
		paramToValueMap.put("source_schema", sourceSchema);
		paramToValueMap.put("source_entity", sourceEntity);
		paramToValueMap.put("target_schema", targetSchema);
		paramToValueMap.put("target_entity", targetEntity);
		paramToValueMap.put("source_connector_name", sourceConnector);
		paramToValueMap.put("target_connector_name", targetConnector);
		EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

		// Keys are renamed for the DAO, e.g. the query name sourceConnectionId becomes
		// source_connectionId, and missing dates are stored as null entries.
		Map<String, String> requestData = new HashMap<>();
		requestData.put("source_connectionId", sourceConnectionId);
		requestData.put("target_connectionId", targetConnectionId);
		requestData.put("source_schema", sourceSchema);
		requestData.put("source_entity", sourceEntity);
		requestData.put("target_schema", targetSchema);
		requestData.put("target_entity", targetEntity);
		requestData.put("source_connector_name", sourceConnector);
		requestData.put("target_connector_name", targetConnector);
		requestData.put("start_date", startDate);
		requestData.put("end_date", endDate);
		FetchHeartbeatHistory fetchHeartbeatHistory =
				FetchHeartBeatHistoryInfoDAO.createHeartbeatHistoryDataMap(requestData);
		List<HeartbeatHistory> heartbeats = heartbeatDBUtil.getAllHeartbeatHistory(fetchHeartbeatHistory);
		// Each history row is converted with convertToHeartbeatHistoryInfo, and the count is the
		// number of rows returned.
		return new HeartbeatInfoList(heartbeats.size(),heartbeats.stream().map(s -> HeartbeatInfoDAO.convertToHeartbeatHistoryInfo(s))
				.collect(Collectors.toList()));
	}
}
