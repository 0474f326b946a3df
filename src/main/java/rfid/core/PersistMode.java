/*
 * Persistence modes, each with a bit code that PersistenceFlags ANDs against a flag.
 */
package rfid.core;

enum PersistMode {
    NO_PERS_ENABLED(0x0000),
    WP_1170E13(0x0001),
    WP_1170X05(0x0002);

    private int code;

    PersistMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
