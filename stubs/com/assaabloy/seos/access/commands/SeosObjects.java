// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.function.BiFunction;

/** The data objects that GET DATA reads, each by its tag, and what its value is read as. */
public final class SeosObjects {
    public static final SeosObjects OTP_VALUE = new SeosObjects(new SeosTag(0xDF41), (tag, value) -> new OtpValue(value));
    public static final SeosObjects OTP_COUNTER_VALUE = new SeosObjects(new SeosTag(0xDF42), (tag, value) -> new OtpCounter(value));
    public static final SeosObjects ENDPOINT_PARAMETERS = new SeosObjects(new SeosTag(0xDF43), EndpointParameters::new);

    private final SeosTag tag;
    private final BiFunction<SeosTag, byte[], Object> reader;

    private SeosObjects(SeosTag tag, BiFunction<SeosTag, byte[], Object> reader) {
        this.tag = tag;
        this.reader = reader;
    }

    public static SeosObjects dataObject(SeosTag tag) {
        return new SeosObjects(tag, DataObject::new);
    }

    public SeosTag tag() {
        return tag;
    }

    /** The object in a GET DATA answer, or null when the card holds none. */
    Object read(byte[] response) throws IOException {
        SeosObject object = new SeosInputStream(response).readObject();
        return object == null ? null : reader.apply(tag, object.seosData());
    }
}
