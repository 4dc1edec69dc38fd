/*
 * Holds a single public constant that names the component version string.
 */
package com.huawei.cdc.common;

public class CDCConst {
    public static final String VERSION = "1.1.0";
}
