/*
 * A static, unsynchronised field; it stays null until something assigns it.
 */
package com.chartboost.heliumsdk.impl;

/**
 * Holds the UUID that AdManager creates once per process and puts in front of every ad id.
 */
public class IdGenerator {

    public static String uuid;
}
