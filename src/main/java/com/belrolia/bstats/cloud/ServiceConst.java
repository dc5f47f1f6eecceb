package com.belrolia.bstats.cloud;

/**
 * Shared by the report server's client classes.
 */
public interface ServiceConst {
}
