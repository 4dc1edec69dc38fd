/*
 * Keeps one table's structure versions, newest placed first, behind a read-write lock.
 */
package com.huawei.cdc.connect.oracle.logminer.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TableSchema {
    private final List<TableDetails> tableDetails = new ArrayList<>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public TableDetails getTableDetails(long scn) {
        TableDetails tableDetail = null;
        lock.readLock().lock();
        // Scans from the front and takes the first version starting at or below the SCN; e.g.
        // versions 500 then 100 give the 100 one for scn 300, and null for scn 50.
        for (TableDetails details : tableDetails) {
            if (scn >= details.startScn) {
                tableDetail = details;
                break;
            }
        }
        lock.readLock().unlock();
        return tableDetail;
    }

    public long getCurrentVersion() {
        lock.readLock().lock();
        try {
            if (tableDetails.size() == 0) {
                return 0;
            }
            return tableDetails.get(0).startScn;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void addTableDetails(TableDetails details) {
        lock.writeLock().lock();
        try {
            // Only a newer start SCN, or 0, is added; the nested read lock is allowed because this
            // thread already holds the write lock.
            if (details.startScn == 0 || details.startScn > getCurrentVersion()) {
                tableDetails.add(0, details);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
