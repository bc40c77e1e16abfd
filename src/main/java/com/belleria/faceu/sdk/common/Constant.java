package com.belleria.faceu.sdk.common;

/**
 * SDK wide constants.
 */
public class Constant {

    /**
     * Name of the engine library that started the SDK.
     */
    private static String libName;

    public static void setLibName(String name) {
        libName = name;
    }
}
