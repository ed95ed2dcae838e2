// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/** The card's status for a command and what its response data was read as. */
public class CommandResult {
    private final StatusWord status;
    private final Object responseData;

    public CommandResult(StatusWord status, Object responseData) {
        this.status = status;
        this.responseData = responseData;
    }

    public StatusWord status() {
        return status;
    }

    public boolean isSuccess() {
        return StatusWord.NO_ERROR.equals(status);
    }

    public boolean hasResponseData() {
        return responseData != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T responseData() {
        return (T) responseData;
    }
}
