package com.tortetor.jcnlib;

/**
 * Continuum ship types in order of their unique ID. UNKNOWN is index -1.
 *
 */
public enum Ship {

    /**
     * Unknown ship.
     */
    UNKNOWN,
    WARBIRD,
    JAVELIN,
    SPIDER,
    LEVIATHAN,
    TERRIER,
    WEASEL,
    LANCASTER,
    SHARK,
    /**
     * Pure spectator mode.
     */
    SPECTATOR;
    /**
     * Unique array for ship translator.
     */
    private static final Ship[] TRANSLATOR = new Ship[9];

    static {
        // The array index is the ship ID, from 0 for WARBIRD to 8 for SPECTATOR. UNKNOWN has no
        // entry, so it has no ID.
        TRANSLATOR[0] = WARBIRD;
        TRANSLATOR[1] = JAVELIN;
        TRANSLATOR[2] = SPIDER;
        TRANSLATOR[3] = LEVIATHAN;
        TRANSLATOR[4] = TERRIER;
        TRANSLATOR[5] = WEASEL;
        TRANSLATOR[6] = LANCASTER;
        TRANSLATOR[7] = SHARK;
        TRANSLATOR[8] = SPECTATOR;
    }

    /**
     * Translates the ship to it's type.
     *
     * @param ship the ship.
     * @return UNKNOWN if index does not match otherwise the correct ship.
     */
    public static Ship translate(int ship) {
        // These bounds match the table length of 9. Values such as -1 or 9 map to UNKNOWN rather
        // than throwing.
        if (ship < 0 || ship > 8) {
            return Ship.UNKNOWN;
        }

        return TRANSLATOR[ship];
    }

    /**
     * Translates a ship name (case-insensitive) to its Enum constant.
     *
     * @param ship the ship name.
     * @return UNKNOWN if not a matching ship.
     */
    public static Ship translate(String ship) {
        if (ship == null) {
            throw new IllegalArgumentException("ship");
        }

        Ship s;

        try {
            // Upper-casing lets "shark" and "Shark" both give SHARK.
            s = Enum.valueOf(Ship.class, ship.toUpperCase());
        } catch (IllegalArgumentException e) {
            s = Ship.UNKNOWN;
        }

        return s;
    }

    /**
     * Returns the ship's ID, or -1 if it has none.
     *
     * @return the ship's ID.
     */
    public int cardinal() {
        // This is the inverse of translate(int), so translate(s.cardinal()) returns s for every
        // constant, including UNKNOWN through -1.
        for (int i = 0; i < TRANSLATOR.length; ++i) {
            if (TRANSLATOR[i] == this) {
                return i;
            }
        }

        return -1;
    }
}
