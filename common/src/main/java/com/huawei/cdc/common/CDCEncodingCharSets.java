/*
 * Exposes character set names as plain string constants; nothing here converts or validates them.
 */
package com.huawei.cdc.common;

/**
 * provides some encoding charset names 
 */
public class CDCEncodingCharSets {

    public static final String UTF8 = "UTF8";
    public static final String AL32UTF8 = "AL32UTF8";
    public static final String AL16UTF16 = "AL16UTF16";
    public static final String AL24UTFFSS = "AL24UTFFSS";
    public static final String UTFE = "UTFE";

}
