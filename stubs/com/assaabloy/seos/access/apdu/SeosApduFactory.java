// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * The commands the Seos applet takes. The ISO ones keep their ISO 7816-4 layout; the applet's own use
 * class 80. No two share CLA INS P1, except the activate and deactivate forms, which differ in P1 P2.
 */
public final class SeosApduFactory {
    private static final int CLA_ISO = 0x00;
    private static final int CLA_PROPRIETARY = 0x80;
    private static final int EXPECT_ANY = 256;

    private SeosApduFactory() {
    }

    private static ApduCommand command(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        return new ApduCommand(new byte[] {(byte) cla, (byte) ins, (byte) p1, (byte) p2}, data, le);
    }

    private static byte[] oidList(byte[][] oids) {
        FluentOutputStream out = new FluentOutputStream();
        for (byte[] oid : oids) {
            out.write(new Oid(oid).tlvEncode());
        }
        return out.toByteArray();
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        return command(CLA_ISO, 0xA4, 0x04, 0x00, aid, EXPECT_ANY);
    }

    /** GET RESPONSE for the bytes that a 61xx status announced (xx = 00: 256). */
    public static ApduCommand getResponseCommand(StatusWord status) {
        int remaining = status.toBytes()[1] & 0xFF;
        return command(CLA_ISO, 0xC0, 0x00, 0x00, null, remaining == 0 ? EXPECT_ANY : remaining);
    }

    /** Selects the first ADF of the list that the card holds; an empty list selects no ADF. */
    public static ApduCommand selectAdfCommand(byte keyReference, byte[][] oids) {
        return command(CLA_PROPRIETARY, 0xA5, 0x04, keyReference, oidList(oids), EXPECT_ANY);
    }

    public static ApduCommand adminSelectAdfCommand(byte[][] oids) {
        return command(CLA_PROPRIETARY, 0xA5, 0x05, 0x00, oidList(oids), EXPECT_ANY);
    }

    public static ApduCommand selectGlobalAdfWithResponseCommand(byte keyReference) {
        return command(CLA_PROPRIETARY, 0xA5, 0x06, keyReference, null, EXPECT_ANY);
    }

    public static ApduCommand selectGlobalAdfCommand() {
        return command(CLA_PROPRIETARY, 0xA5, 0x07, 0x00, null, null);
    }

    /** P2 bit 0: with the ADFs' metadata; bit 1: with the BLE preamble ADFs. */
    public static ApduCommand listAdfCommand(boolean withMetadata, boolean withBlePreamble) {
        return command(CLA_PROPRIETARY, 0xAC, 0x00, (withMetadata ? 1 : 0) | (withBlePreamble ? 2 : 0), null, EXPECT_ANY);
    }

    public static ApduCommand getChallengeCommand(byte keyReference, byte[] data) {
        return command(CLA_PROPRIETARY, 0x84, 0x00, keyReference, data, EXPECT_ANY);
    }

    /** GET DATA of the current file; the data is a tag list (5C). */
    public static ApduCommand getDataCommand(byte[] tags) {
        byte[] data = new FluentOutputStream().write((byte) 0x5C).writeLength(tags.length, 1).write(tags).toByteArray();
        return command(CLA_ISO, 0xCB, 0x3F, 0xFF, data, EXPECT_ANY);
    }

    /** PUT DATA of the current file; the data is one object, tag and value. */
    public static ApduCommand putDataCommand() {
        return command(CLA_ISO, 0xDB, 0x3F, 0xFF, null, null);
    }

    public static ApduCommand amrCommand() {
        return command(CLA_PROPRIETARY, 0xAE, 0x00, 0x00, null, EXPECT_ANY);
    }

    public static ApduCommand removeApplicationCommand(Oid oid) {
        return command(CLA_PROPRIETARY, 0xE4, 0x00, 0x00, oid.tlvEncode(), null);
    }

    public static ApduCommand activateAdfCommand(byte[] oid, boolean oneTime) {
        return command(CLA_PROPRIETARY, 0x44, 0x00, oneTime ? 1 : 0, oidList(new byte[][] {oid}), null);
    }

    public static ApduCommand activateGlobal() {
        return command(CLA_PROPRIETARY, 0x44, 0x01, 0x00, null, null);
    }

    public static ApduCommand activateGlobalOneTime() {
        return command(CLA_PROPRIETARY, 0x44, 0x01, 0x01, null, null);
    }

    public static ApduCommand deactivateAdfCommand(byte[] oid, boolean oneTime) {
        return command(CLA_PROPRIETARY, 0x04, 0x00, oneTime ? 1 : 0, oidList(new byte[][] {oid}), null);
    }

    public static ApduCommand deactivateGlobalCommand() {
        return command(CLA_PROPRIETARY, 0x04, 0x01, 0x00, null, null);
    }

    public static ApduCommand akeCommand(byte keyReference) {
        return command(CLA_PROPRIETARY, 0x87, 0x00, keyReference, null, EXPECT_ANY);
    }

    public static ApduCommand generalAuthenticateEcc(byte keyReference) {
        return command(CLA_ISO, 0x87, 0x00, keyReference, null, EXPECT_ANY);
    }

    public static ApduCommand generalAuthenticateEccTerminalMode(byte keyReference) {
        return command(CLA_ISO, 0x87, 0x01, keyReference, null, EXPECT_ANY);
    }

    public static ApduCommand clearFileSystemCommand() {
        return command(CLA_PROPRIETARY, 0xF0, 0x00, 0x00, null, null);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] ids) {
        return command(CLA_PROPRIETARY, 0xF2, 0x00, 0x00, ids, null);
    }
}
