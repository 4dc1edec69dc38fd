/*
 * Serves the console entry page and several small JSON endpoints. A set of console paths all
 * forward to one index.html. /cdl/loginuser reports the current authentication's name.
 * /cdl/getconfig reports Kerberos, Kafka and security settings read from environment variables and
 * CommonConfiguration. /cdl/uploadKeytab saves an uploaded keytab under CDL_USER_LIB and copies it
 * to every other configured server. Each JSON endpoint catches exceptions and returns a 500
 * ErrorResponse with the message and the stack trace.
 */
package com.huawei.cdc.service;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.models.ErrorResponse;
import com.huawei.cdc.service.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping
public class CommonController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonController.class);

    /**
     * A server-side forward, not a redirect, so each of these paths returns the same page while
     * the browser keeps the requested URL.
     */
    @RequestMapping({"/cdl", "/cdlconsole/link", "/cdlconsole/job", "/cdlconsole/driver", "/cdlconsole/env"})
    public String index() {
        return "forward:/index.html";
    }

    @GetMapping("/cdl/loginuser")
    @ResponseBody
    public ResponseEntity<Object> loginCheck() {
        try {
            Map<String, String> userInfo = new HashMap<>();
            // The security filter chain always sets an authentication: the signed-in user, or
            // Spring's anonymous user when CLUSTER_SECURITY is not true.
            String userName = SecurityContextHolder.getContext().getAuthentication().getName();
            userInfo.put("user", userName);
            // The body is a one-entry map, for example {"user": "alice"}.
            return new ResponseEntity(userInfo, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Get user info failed!", e);
            return new ResponseEntity(new ErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    e.getMessage(), RestException.getTrace(e.getStackTrace())), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/cdl/getconfig")
    @ResponseBody
    public ResponseEntity<Object> getConfig() {

        try {
            Map<String, String> configInfo = new HashMap<>();
            // System.getenv returns null when the variable is unset, so this key can map to null
            // in the response.
            configInfo.put("kerberos.domain.name", System.getenv("KERBEROS_DOMAIN_NAME"));
            configInfo.put("cluster.security", String.valueOf(CommonConfiguration.CLUSTER_SECURITY));
            configInfo.put("bootstrap.servers", CommonConfiguration.BOOTSTRAP_SERVERS);
            String protocol = System.getenv("SECURITY_PROTOCOL");
            // An unset or empty SECURITY_PROTOCOL is reported as PLAINTEXT.
            if(!StringUtils.isEmpty(protocol)){
                configInfo.put("security.protocol", protocol);
            } else {
                configInfo.put("security.protocol", "PLAINTEXT");
            }
            // The principal and keytab are only exposed when cluster security is on. Otherwise
            // auth.type is simple and neither key is present.
            if (CommonConfiguration.CLUSTER_SECURITY) {
                configInfo.put("cdl.principal", CommonConfiguration.CDL_PRINCIPAL);
                configInfo.put("cdl.keytab", CommonConfiguration.CDL_KEYTAB);
                configInfo.put("auth.type", "kerberos");
            } else {
                configInfo.put("auth.type", "simple");
            }
            return new ResponseEntity(configInfo, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Get config info failed!", e);
            return new ResponseEntity(new ErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    e.getMessage(), RestException.getTrace(e.getStackTrace())), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping("/cdl/uploadKeytab")
    @ResponseBody
    public ResponseEntity<Object> uploadKeytab(@RequestParam("file") MultipartFile file, HttpServletRequest request) {

        Map<String, String> result = new HashMap<>();
        try {
            //copy keytab to cdl user lib
            int ipHashCode = CommonConfiguration.IP.hashCode();
            // baseName drops any client-side directory. A null original filename becomes the text
            // "null" through string concatenation.
            String fileName = ipHashCode + System.currentTimeMillis() + baseName(file.getOriginalFilename());
            String filePath = CommonConfiguration.CDL_USER_LIB + File.separator + fileName;

            // The file is written locally first because the distribution step copies it from this
            // path.
            FileUtil.saveFile(filePath, file.getBytes());

            // The list excludes this node's own IP. When no other node is configured it is null,
            // and distribution is skipped.
            String ips = getTargetIps();

            //distribute the keytab to other nodes
            if (!StringUtils.isEmpty(ips)) {
                String unDistributeNodes = FileUtil.distributeFile(ips, filePath, CommonConfiguration.CDL_USER_LIB);
                // A result that is empty or a single newline counts as full success. Anything else
                // is reported as the nodes that failed, and the request returns 500.
                if (!org.apache.commons.lang3.StringUtils.isEmpty(unDistributeNodes)
                        && !unDistributeNodes.equals("\n")) {
                    String errs = "Distribute keytab to" + unDistributeNodes + " failed";
                    LOGGER.error(errs);
                    return new ResponseEntity(new ErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR
                            .value(), errs, null), HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }
            // The local path is returned. The other nodes received their copies into the same
            // CDL_USER_LIB directory.
            result.put("path", filePath);
        } catch (Exception e) {
            LOGGER.error("Upload user keytab  {} failed!", file.getOriginalFilename(), e);
            return new ResponseEntity(new ErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    e.getMessage(), RestException.getTrace(e.getStackTrace())), HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity(result, HttpStatus.OK);
    }


    /**
     * Keeps the text after the last '/' or '\'. For example, "C:\keys\a.keytab" and
     * "/tmp/a.keytab" both give "a.keytab", a bare name is returned unchanged, and null stays
     * null.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return idx >= 0 ? name.substring(idx + 1) : name;
    }

    /**
     * Splits CDL_SERVERS_IP on commas into a set, which drops duplicates, then removes this node's
     * IP. For example, "A,B,A" with IP "A" gives "B". Entries are not trimmed, so "A, B" keeps "
     * B". Set order is not defined, so the joined order may differ from the configuration.
     */
    private String getTargetIps() {
        String servers = CommonConfiguration.CDL_SERVERS_IP;
        String ip = CommonConfiguration.IP;
        Set<String> set = Arrays.stream(servers.split(",")).collect(Collectors.toSet());
        set.remove(ip);
        return set.isEmpty() ? null : String.join(",", set);
    }
}
