/*
 * Provides REST endpoints that upload, list and delete database driver files kept in the
 * configured driver directory, keeping a metadata row for each file in step with the disk. An
 * upload is authorized first. `checkUploadCondition` then validates the name and zip header,
 * rejects duplicates and inserts the row. Only after that are the bytes written locally and pushed
 * to the other connector and server nodes. Any nodes that did not receive the file are recorded on
 * the row. A delete checks that id and name match, authorizes against the file's creator, removes
 * the file and only then the row. Every outcome except a query is written to the audit log.
 */
package com.huawei.cdc.service.driver.controller;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.metadata.driverupload.DriverUploadManagement;
import com.huawei.cdc.metadata.models.CdcDriverEntity;
import com.huawei.cdc.service.audit.CDCAuditLogger;
import com.huawei.cdc.service.driver.model.DriverView;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.models.CDLResource;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.models.Operation;
import com.huawei.cdc.service.models.ResourceType;
import com.huawei.cdc.service.security.IAuthorizer;
import com.huawei.cdc.service.util.FileUtil;
import com.huawei.cdc.service.util.RequestUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/api/v1/cdl/driver")
public class DriverManageController {
    private final Logger logger = LoggerFactory.getLogger(DriverManageController.class);

    @Autowired
    private DriverUploadManagement uploadManagement;

    /**
     * Marker that `checkUploadCondition` returns when every check passed and the row was inserted;
     * any other string it returns is an error message sent to the client.
     */
    private static final String SUCCESS = "OK";

    @Autowired
    IAuthorizer authorizeService;

    /**
     * Only a file that is saved locally and reaches every other node gets 200. All other paths
     * fall through to the shared failure audit and a 500 response with code 305 carrying
     * `errorMsg`. An exception leaves `errorMsg` at its default, because the catch block does not
     * overwrite it.
     */
    @PostMapping(value = "/upload")
    public ResponseEntity<Object> upload(@RequestParam("file") MultipartFile file, HttpServletRequest request) {
        long startTime = System.currentTimeMillis();
        String username = RequestUtil.getUserName(request);
        String fileName = file.getOriginalFilename();
        String errorMsg = "File upload failed.";
        try {
            // check auth
            if (!authorizeService.authorize(request, new CDLResource(ResourceType.DRIVER, fileName, null), Operation.UPLOAD)) {
                RestException exception = new ParameterException(403, fileName);
                CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
                        RequestUtil.getClientIp(request),
                        username, RequestUtil.getInstanceIp(request), "Upload DB Driver", "DriverManageController", exception.getMessage());
                return new ResponseEntity<>(new ErrorResponse(exception.getCode(),
                        exception.getMessage(), exception.getTrace()), HttpStatus.FORBIDDEN);
            }
            // On success this call has already inserted the metadata row, which is why a failed
            // save below must remove it again.
            String resultStr = checkUploadCondition(file, username);
            if (SUCCESS.equals(resultStr)) {
                // save driver file
                String filePath = CommonConfiguration.DB_DRIVER_PATH + File.separator + fileName;
                try {
                    FileUtil.saveFile(filePath, file.getBytes());
                } catch (Exception e) {
                    // the row inserted by checkUploadCondition has no file behind it, so drop it
                    uploadManagement.deleteById(uploadManagement.getByName(fileName).getId());
                    // Rethrown so the outer catch logs it and the request ends with the failure
                    // response instead of going on to distribution.
                    throw e;
                }
                // distribute driver file to the other nodes
                String unDistributeNodes = FileUtil.distributeFile(getTargetIps(), filePath, CommonConfiguration.DB_DRIVER_PATH);
                // An empty result or a lone newline from `distributeFile` is taken to mean every
                // target node received the file.
                if (StringUtils.isEmpty(unDistributeNodes) || unDistributeNodes.equals("\n")) {
                    Map<String, String> responseMap = new HashMap<>();
                    responseMap.put("cdl.success.message", "upload successfully!");
                    CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(),
                            RequestUtil.getClientIp(request),
                            username, RequestUtil.getInstanceIp(request), "Upload DB Driver", "DriverManageController");
                    return new ResponseEntity<>(responseMap, HttpStatus.OK);
                } else {
                    // The local file and row are kept, but the failed node list is stored on the
                    // row so the query endpoint can report it; the client still gets a 500
                    // response.
                    CdcDriverEntity entity = uploadManagement.getByName(fileName);
                    entity.setUndistributedNodes(unDistributeNodes);
                    uploadManagement.update(entity);
                    errorMsg = "Some nodes fail to distribute the driver.";
                    logger.error(errorMsg + "[" + unDistributeNodes + "]");
                }
            } else {
                // The validation message from `checkUploadCondition` becomes the message the
                // client sees.
                errorMsg = resultStr;
            }
        } catch (Exception e) {
            logger.error("Upload file occurred Exception.", e);
        }
        CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
                RequestUtil.getClientIp(request),
                username, RequestUtil.getInstanceIp(request), "Upload DB Driver", "DriverManageController", errorMsg);
        return new ResponseEntity<>(new ErrorResponse(305, errorMsg, null),
                HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Without `name`, null is passed to `queryAll`. A null or empty result yields an empty JSON
     * list, not an error.
     */
    @GetMapping(value = "/query")
    public ResponseEntity<Object> query(@RequestParam(value = "name", required = false) String fileName, HttpServletRequest request) {
        List<DriverView> data = new ArrayList<>();
        try {
            List<CdcDriverEntity> entities = uploadManagement.queryAll(fileName);
            if (!CollectionUtils.isEmpty(entities)) {
                data = entities.stream().map(DriverView::new).collect(Collectors.toList());
            }
            return new ResponseEntity<>(data, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Query driver file occurred Exception.", e);
            return new ResponseEntity<>(new ErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Internal error", null),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The body must carry `name` and `id`. Because `id` is cast to `int`, a value that is not an
     * `Integer` throws `ClassCastException`, and its message is returned by the catch below.
     */
    @PostMapping(value = "/delete")
    public ResponseEntity<Object> delete(HttpServletRequest request, @RequestBody Map<String, Object> params) {
        long startTime = System.currentTimeMillis();
        String errorMsg = "File delete failed.";
        try {
            // check params
            validateDeleteParam(params);
            // get params
            String fileName = (String) params.get("name");
            int id = (int) params.get("id");
            // Read again after `validateDeleteParam` confirmed the row exists, so that its creator
            // can be handed to the authorizer for the ownership decision.
            CdcDriverEntity entity = uploadManagement.getById(id);
            // check auth
            if (!authorizeService.authorize(request, new CDLResource(ResourceType.DRIVER, fileName, entity.getCreateUser()), Operation.DELETE)) {
                RestException exception = new ParameterException(403, fileName);
                CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
                        RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete DB Driver", "DriverManageController", exception.getMessage());
                return new ResponseEntity<>(new ErrorResponse(exception.getCode(),
                        exception.getMessage(), exception.getTrace()), HttpStatus.FORBIDDEN);
            }
            // The disk file goes first and the row is deleted only when `FileUtil.delete` reports
            // true. A false result falls through to the failure path with the default message.
            if (FileUtil.delete(CommonConfiguration.DB_DRIVER_PATH + File.separator + fileName)) {
                uploadManagement.deleteById(id);
                Map<String, String> responseMap = new HashMap<>();
                responseMap.put("cdl.success.message", "delete successfully!");
                CDCAuditLogger.logSuccess(startTime, System.currentTimeMillis(),
                        RequestUtil.getClientIp(request),
                        RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete DB Driver", "DriverManageController");
                return new ResponseEntity<>(responseMap, HttpStatus.OK);
            }
        } catch (Exception e) {
            // The exception text, for example a `ParameterException` from validation, is returned
            // to the client as is.
            errorMsg = e.getMessage();
            logger.error("delete file occurred Exception.", e);
        }
        CDCAuditLogger.logFailure(startTime, System.currentTimeMillis(),
                RequestUtil.getClientIp(request),
                RequestUtil.getUserName(request), RequestUtil.getInstanceIp(request), "Delete DB Driver", "DriverManageController", errorMsg);
        return new ResponseEntity<>(new ErrorResponse(305, errorMsg, null),
                HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Joins the connector and server IP lists, drops duplicates and removes this node's own IP.
     * For example, connectors "a,b", servers "b,c" and own IP "a" give "b,c", in hash-set order.
     * Entries are not trimmed, so " c" and "c" stay distinct.
     */
    private String getTargetIps() {
        String connectors = CommonConfiguration.CDL_CONNECTORS_IP;
        String servers = CommonConfiguration.CDL_SERVERS_IP;
        String ip = CommonConfiguration.IP;
        Set<String> set = Arrays.stream(((connectors + "," + servers).split(","))).collect(Collectors.toSet());
        set.remove(ip);
        return String.join(",", set);
    }

    /**
     * The checks run in order: name resolves directly inside the driver directory, stream starts
     * with the zip header bytes, no row with this name exists. Only then is a row inserted with
     * name, full path and creator. The first failing check returns its message and skips the rest,
     * and `SUCCESS` comes back only after a successful save.
     */
    private String checkUploadCondition(MultipartFile file, String createUser) {
        String resultMsg = SUCCESS;
        try {
            String fileName = file.getOriginalFilename();
            // Rejects names that resolve outside the driver directory or into a subdirectory of
            // it, before any bytes are read.
            if (!isInDriverDir(fileName)) {
                resultMsg = "File name check failed.";
                logger.error(resultMsg);
                return resultMsg;
            }
            // check zip file header
            if (FileUtil.checkFileType(file.getInputStream(), "504b03040a0000000000")) {
                String filePath = CommonConfiguration.DB_DRIVER_PATH + File.separator + fileName;
                // check duplicate
                CdcDriverEntity entity = uploadManagement.getByName(fileName);
                if (entity != null) {
                    resultMsg = "Exist the same driver file.";
                    logger.error(resultMsg);
                } else {
                    // save driver info to db
                    entity = new CdcDriverEntity()
                            .setName(fileName)
                            .setPath(filePath);
                    entity.setCreateUser(createUser);
                    // A failed insert becomes an error message rather than an exception, so
                    // `upload` reports it without touching the disk.
                    try {
                        uploadManagement.save(entity);
                    } catch (Exception e) {
                        resultMsg = "Exist the same driver file or other internal server.";
                        logger.error(resultMsg, e);
                    }
                }
            } else {
                resultMsg = "File type check failed.";
                logger.error(resultMsg);
            }
        } catch (IOException e) {
            resultMsg = "Upload file occurred Exception";
            logger.error(resultMsg, e);
        }
        return resultMsg;
    }

    /**
     * Throws `ParameterException` code 102 for a missing key, and code 103 when the row is absent,
     * its name differs from `name`, or the name is not a plain file directly in the driver
     * directory. The id and name must describe the same row, so the file removed on disk is the
     * one that row names.
     */
    private void validateDeleteParam(Map<String, Object> params) {
        if (!params.containsKey("name")) {
            throw new ParameterException(102, "name");
        }
        if (!params.containsKey("id")) {
            throw new ParameterException(102, "id");
        }
        // check params match
        String fileName = (String) params.get("name");
        int id = (int) params.get("id");
        CdcDriverEntity entity = uploadManagement.getById(id);
        if (entity == null) {
            throw new ParameterException(103, "Param not match : {id;name}");
        } else if (!fileName.equals(entity.getName())) {
            throw new ParameterException(103, "Param not match : {id;name}");
        }
        // The literal "../" test is kept alongside the canonical-path check, so either one alone
        // rejects the name.
        if (fileName.contains("../") || !isInDriverDir(fileName)) {
            throw new ParameterException(103, "name");
        }
    }

    /**
     * Canonicalizes both paths and accepts the name only when the target's parent is the base
     * directory itself. For example, "x.jar" passes, "sub/x.jar" fails because its parent is
     * base/sub, and "../x.jar" fails because its parent lies above base. An empty or null name, or
     * an `IOException` during canonicalization, gives false.
     */
    private boolean isInDriverDir(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        try {
            File baseDir = new File(CommonConfiguration.DB_DRIVER_PATH + File.separator).getCanonicalFile();
            File target = new File(CommonConfiguration.DB_DRIVER_PATH + File.separator + fileName).getCanonicalFile();
            return baseDir.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

}
