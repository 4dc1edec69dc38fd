package com.huawei.cdc.service.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves uploaded files, copies them to the other nodes and checks their type.
 */
public final class FileUtil {

    private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);

    private static final long COPY_TIMEOUT_SECONDS = 60;

    private FileUtil() {
    }

    /**
     * Writes the bytes to the path, creating missing parent folders and replacing an older file.
     */
    public static void saveFile(String filePath, byte[] content) throws IOException {
        Path path = Paths.get(filePath);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        Files.write(path, content);
    }

    /**
     * Copies the file with scp into destDir on each node of the comma-separated list. Returns the
     * nodes the file could not be copied to, each after a space, so "" means every node got it.
     */
    public static String distributeFile(String ips, String filePath, String destDir) {
        StringBuilder failedNodes = new StringBuilder();
        if (StringUtils.isBlank(ips)) {
            return "";
        }
        for (String ip : ips.split(",")) {
            String node = ip.trim();
            if (node.isEmpty()) {
                continue;
            }
            if (!copyToNode(node, filePath, destDir)) {
                failedNodes.append(' ').append(node);
            }
        }
        return failedNodes.toString();
    }

    private static boolean copyToNode(String node, String filePath, String destDir) {
        List<String> command = new ArrayList<>();
        command.add("scp");
        command.add("-q");
        command.add("-o");
        command.add("BatchMode=yes");
        command.add(filePath);
        command.add(node + ":" + destDir + File.separator);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (!process.waitFor(COPY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                LOG.error("Copy of {} to {} timed out", filePath, node);
                return false;
            }
            if (process.exitValue() != 0) {
                LOG.error("Copy of {} to {} failed with exit code {}", filePath, node, process.exitValue());
                return false;
            }
            return true;
        } catch (IOException e) {
            LOG.error("Copy of {} to {} failed: {}", filePath, node, e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * True when the file is gone afterwards, also when it was already missing.
     */
    public static boolean delete(String filePath) {
        try {
            Files.deleteIfExists(Paths.get(filePath));
            return true;
        } catch (IOException e) {
            LOG.error("Failed to delete {}: {}", filePath, e.getMessage());
            return false;
        }
    }

    /**
     * True when the stream starts with the bytes given in hex, e.g. "504b0304" for a zip file.
     */
    public static boolean checkFileType(InputStream inputStream, String hexHeader) throws IOException {
        byte[] header = new byte[hexHeader.length() / 2];
        int read = inputStream.readNBytes(header, 0, header.length);
        if (read < header.length) {
            return false;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : header) {
            hex.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return hex.toString().equalsIgnoreCase(hexHeader);
    }
}
