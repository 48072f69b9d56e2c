package com.xj.miremex.application;

/**
 * Stand-in for the host application's request data, which the caller hands in. A plain public
 * bean that the XML persistence service can write; no member of it is called.
 */
public class RData {
}
