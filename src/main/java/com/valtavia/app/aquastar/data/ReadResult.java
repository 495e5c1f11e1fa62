package com.valtavia.app.aquastar.data;

/**
 * A reading taken from the connected sprinkler, handed to the pages.
 */
public class ReadResult {
    // Raw battery reading; DataUtils.getBattValue turns it into a percent
    public int aBatteryValue;
}
