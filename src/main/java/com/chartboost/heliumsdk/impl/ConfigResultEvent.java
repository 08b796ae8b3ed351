package com.chartboost.heliumsdk.impl;

/**
 * Posted by ConfigStore when a config call has ended; see ConfigStore.notifyConfigResult.
 */
public class ConfigResultEvent {
}
