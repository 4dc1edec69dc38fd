package com.huawei.cdc.common.auth.hdfs;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

/**
 * This interface abstracts the authentication to be used by the clients before
 * communicating with the services on the kerberized cluster.
 */
public interface PrivilegedExecutor {

    /**
     * When kerberos is enabled, this method is used to execute an action
     * secured by the generated login context and performs an exception
     * checked action.
     *
     * @param action exception checked action
     * @param <T> return type of the action
     * @return result of the action
     * @throws Exception exception during the execution
     */
    <T> T execute(PrivilegedExceptionAction<T> action) throws Exception;

    /**
     * When kerberos is enabled, this method is used to execute an action
     * secured by the generated login context and performs an exception
     * unchecked action.
     *
     * @param action exception unchecked action
     * @param <T> return type of the action
     * @return result of the action
     */
    <T> T execute(PrivilegedAction<T> action);
}
