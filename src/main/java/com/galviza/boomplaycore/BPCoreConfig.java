/*
 * Volatile statics, so a request thread sees values written on another thread without locking.
 */
package com.galviza.boomplaycore;

/**
 * What every request of the core carries: set by BPCore.init, BPCore.initEnvCode and
 * BPCore.updateConfig.
 */
public class BPCoreConfig {
    public static volatile String channel;
    public static volatile String token;
    public static volatile String gaid;
    public static volatile String deviceId;
    public static volatile int envCode;
}
