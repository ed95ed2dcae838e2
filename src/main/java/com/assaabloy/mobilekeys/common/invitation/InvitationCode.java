package com.assaabloy.mobilekeys.common.invitation;

/** An invitation code starts with the code of the environment that issued it, as one hexadecimal digit. */
public final class InvitationCode {
    private InvitationCode() {
    }

    /** The environment code the invitation code carries, or -1 when it carries none. */
    public static int environmentFromCode(String invitationCode) {
        return invitationCode == null || invitationCode.isEmpty() ? -1 : Character.digit(invitationCode.charAt(0), 16);
    }
}
