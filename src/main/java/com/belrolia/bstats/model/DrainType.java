/*
 * Each UsageStat gets exactly one of these in its constructor.
 */
package com.belrolia.bstats.model;

/**
 * What a usage entry stands for: an app (uid) or one of the device's components.
 */
public enum DrainType {
    APP, WIFI, BLUETOOTH, SCREEN, CELL, PHONE, IDLE
}
