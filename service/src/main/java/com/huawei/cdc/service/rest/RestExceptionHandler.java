package com.huawei.cdc.service.rest;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * The input validators throw JAX-RS exceptions (BadRequestException) that a handler does not catch
 * itself; they are answered with their own status and the message under "cdl.error.message", as
 * the handlers answer the ones they catch.
 */
@RestControllerAdvice
public class RestExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RestExceptionHandler.class);

    @ExceptionHandler(WebApplicationException.class)
    public ResponseEntity<Map<String, String>> handle(WebApplicationException exception) {
        LOG.error("Request refused. {}", exception.getMessage());
        return ResponseEntity.status(exception.getResponse().getStatus())
                .body(Collections.singletonMap("cdl.error.message", exception.getMessage()));
    }
}
