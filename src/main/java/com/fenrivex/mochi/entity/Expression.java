/*
 * Maps the face ids stored on the entity to enum values and lowercase texture names, falling back
 * to a given default for unknown names.
 */
package com.fenrivex.mochi.entity;

import java.util.Locale;

public enum Expression {
    HAPPY, BLINK, TALKING, EXCITED, SLEEPY, BLUSH, BLANK,
    STARE, WIDE_SMILE, CRYING, ANGRY, GLITCH, TIRED;

    public String textureName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Expression byId(int id) {
        Expression[] values = values();
        // Any out-of-range ordinal, including a negative one, reads as HAPPY rather than failing.
        return id >= 0 && id < values.length ? values[id] : HAPPY;
    }

    public static Expression byName(String name, Expression fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Expression.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
