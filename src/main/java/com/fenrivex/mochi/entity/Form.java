/*
 * Ordinal 1 decodes to SKINWALKER; every other id reads as CUTE.
 */
package com.fenrivex.mochi.entity;

public enum Form {
    CUTE, SKINWALKER;

    public static Form byId(int id) {
        return id == 1 ? SKINWALKER : CUTE;
    }
}
