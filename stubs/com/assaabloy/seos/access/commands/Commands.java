// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The commands that sessions run. */
public final class Commands {
    private Commands() {
    }

    public static Command getSeosObject(SeosObjects object) {
        return new Command(SeosApduFactory.getDataCommand(object.tag().encode()), object::read);
    }

    /** LIST ADF: its answer is each ADF's OID followed by its metadata, read into a map in card order. */
    public static Command listAdf(boolean withMetadata, boolean withBlePreamble) {
        return new Command(SeosApduFactory.listAdfCommand(withMetadata, withBlePreamble), data -> {
            Map<Oid, Metadata> adfs = new LinkedHashMap<>();
            SeosInputStream input = new SeosInputStream(data);
            for (SeosObject oid = input.readObject(); oid != null; oid = input.readObject()) {
                SeosObject metadata = input.readObject();
                if (!(oid instanceof Oid) || metadata == null) {
                    throw new IOException("ADF list out of order");
                }
                adfs.put((Oid) oid, new Metadata(metadata.seosData()));
            }
            return adfs;
        });
    }
}
