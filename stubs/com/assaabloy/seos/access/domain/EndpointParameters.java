// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.domain;

/** The endpoint's parameters, as the Seos applet keeps them. */
public class EndpointParameters extends DataObject {
    public EndpointParameters(SeosTag tag, byte[] value) {
        super(tag, value);
    }
}
