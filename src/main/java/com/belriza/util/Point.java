package com.belriza.util;

/**
 * A point; PlayerEngine fills it with offsets normalized from 0 to 1.
 */
public class Point {
    /**
     * Public and unchecked, so nothing here keeps the values between 0 and 1.
     */
    public float x;
    public float y;
}
