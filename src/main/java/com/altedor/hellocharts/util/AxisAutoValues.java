package com.altedor.hellocharts.util;

/**
 * Wraps values for values auto-generated axis.
 * 
 */
public class AxisAutoValues {
    /**
     * Starts as an empty array, never null, until values are assigned.
     */
    public float[] values = new float[0];
    public int valuesNumber;
    public int decimals;
}
