/*
 * Immutable wrapper around a chosen EffectType, handed out by EffectType.createSettings.
 */
package com.lornevex.Editorfunctions;

/**
 * The settings of a chosen effect: its type, which is all that an effect needs so far.
 */
public class EffectSettings {

    public final EffectType type;

    public EffectSettings(EffectType type) {
        this.type = type;
    }
}
