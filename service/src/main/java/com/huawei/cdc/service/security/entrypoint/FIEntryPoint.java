/*
 * Answers an unauthenticated request with HTTP 401 and a JSON body instead of letting the request
 * go on. The exception message is logged at info level, then the status and content type are set,
 * and finally the Gson-serialized message is written to the response output stream.
 */
package com.huawei.cdc.service.security.entrypoint;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class FIEntryPoint implements AuthenticationEntryPoint {
    private static final Logger LOG = LoggerFactory.getLogger(FIEntryPoint.class);

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
        AuthenticationException authException)
        throws IOException, ServletException {
        LOG.info(authException.getMessage());
        // Status and content type are set before any body bytes are written, because writing can
        // commit the response, and header changes after that are ignored.
        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        Gson gson = new Gson();
        // Serializing a plain String gives a JSON string literal, so the body is "No
        // Authorization" with its quotes.
        String responseJson = gson.toJson("No Authorization");
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream()))) {
            writer.write(responseJson);
        } catch (Exception e) {
            // Write failures are only logged, and the 401 status set above still stands.
            LOG.error("", e);
        }
    }
}
