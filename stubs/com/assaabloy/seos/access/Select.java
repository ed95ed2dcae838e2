// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;

/** What a session selects in the Seos applet: an ADF, or none. */
public final class Select {
    private final byte[][] oids;

    private Select(byte[]... oids) {
        this.oids = oids;
    }

    public static Select extendedSelectAdf(Oid oid) {
        return new Select(oid.seosData());
    }

    public static Select selectEmptySeos() {
        return new Select();
    }

    ApduCommand command(byte keyReference) {
        return SeosApduFactory.selectAdfCommand(keyReference, oids);
    }
}
