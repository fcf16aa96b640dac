// Stand-in for the vendor's linear motor vibration effect (com.oplus.os.WaveformEffect), which does not
// ship with the app.
package com.oplus.os;

/**
 * A vibration effect of the linear motor.
 */
public class WaveformEffect {

    private final int effectType;
    private final boolean effectLoop;

    private WaveformEffect(int effectType, boolean effectLoop) {
        this.effectType = effectType;
        this.effectLoop = effectLoop;
    }

    /**
     * Get the effect type.
     */
    public int getEffectType() {
        return effectType;
    }

    /**
     * Whether the effect loops.
     */
    public boolean getEffectLoop() {
        return effectLoop;
    }

    /**
     * Builds a WaveformEffect.
     */
    public static class Builder {

        private int effectType;
        private boolean effectLoop;

        /**
         * Set the effect type.
         */
        public Builder setEffectType(int effectType) {
            this.effectType = effectType;
            return this;
        }

        /**
         * Set whether the effect loops.
         */
        public Builder setEffectLoop(boolean effectLoop) {
            this.effectLoop = effectLoop;
            return this;
        }

        /**
         * Build the effect.
         */
        public WaveformEffect build() {
            return new WaveformEffect(effectType, effectLoop);
        }
    }
}
