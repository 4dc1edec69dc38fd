/*
 * Offers a format method that takes no input and returns nothing.
 */
package com.huawei.cdc.common.format;

public class CsvFormator {
    public void format(){
    }
}
