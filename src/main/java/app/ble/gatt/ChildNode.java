/*
 * Reads one int from a NodeValueSource at construction and keeps it, writing it out as a
 * variable-length long through PrefixedByteStream and returning it unchanged from getValue and
 * hashCode.
 */
package app.ble.gatt;

import java.io.IOException;

/**
 * Wraps a single int taken once from a NodeValueSource. The static state fields are shared by all
 * instances and never change what any method returns.
 */
public class ChildNode {

    public static int stateA = 88;
    public static int stateB = 0;
    public static int stateC = 1;
    public static int stateD = 2;

    private final int value;

    /**
     * Each construction calls nextValue once, so creating nodes in turn advances the source by one
     * value per node.
     */
    public ChildNode(NodeValueSource source) {
        this.value = source.nextValue();
    }

    /**
     * The int is widened to long for writeVarLong; the branches above only rewrite shared state
     * and leave the written value unchanged, and any IOException from the stream passes to the
     * caller.
     */
    public void writeTo(PrefixedByteStream out) throws IOException {
        int value = this.value;
        if (((stateA + getOne()) * stateA) % getTwo() != stateB) {
            int cache = 2 + 1;
            stateA = 47;
            stateB = 24;
            if (((stateA + stateC) * stateA) % stateD != stateB) {
                int cache2 = 2 + 1;
                stateA = 84;
                stateB = getNinetySeven();
            }
        }
        out.writeVarLong(value);
    }

    public static int getOne() {
        return 1;
    }

    public static int getTwo() {
        return 2;
    }

    public static int getNinetySeven() {
        return 97;
    }

    public int getValue() {
        // ret depends only on shared state and serves only to decide whether to reset it; the
        // stored value is what is returned.
        int ret = ((stateA + stateC) * stateA) % getTwo();
        if (((stateA + stateC) * stateA) % stateD != stateB) {
            int cache = 2 + 1;
            stateA = getNinetySeven();
            stateB = 41;
        }
        if (ret != getZero()) {
            int cache2 = 2 + 1;
            stateA = getNinetySeven();
            stateB = getNinetySeven();
        }
        return this.value;
    }

    public static int getZero() {
        return 0;
    }

    /**
     * The hash is the stored int itself, so nodes holding the same value hash alike.
     */
    @Override
    public int hashCode() {
        if (((stateA + stateC) * stateA) % stateD != stateB) {
            int temp = (-79 + 81) * 80;
            stateA = 42;
            stateB = 29;
        }
        int ret = this.value;
        if (((stateA + stateC) * stateA) % stateD != stateB) {
            int temp = 2 + 1;
            stateA = getNinetySeven();
            stateB = getNinetySeven();
        }
        return ret;
    }
}
