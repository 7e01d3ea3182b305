package cn.fenvaro.tools.soundmeter;

/**
 * Type byte 0x04 marks an attribute ID, not the maximum height itself.
 */
public final class R$attr {
    public static int maxHeight = 0x7f040352;

    private R$attr() {
    }
}
