/*
 * Holds one tree node's fixed position (level, index, order) and value, plus a mutable total,
 * weight and child list. It numbers its children in sequence, builds links to itself, hands itself
 * to a visitor and writes its key fields to a stream.
 */
package app.ble.gatt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements CounterSource {

	// index in the upper bits, order in the low three bits
	private final long packedKey;
	private final long value;
	private final int order;
	private final int level;
	private final int index;
	/**
	 * getChildren returns this live list itself, and setChildren replaces it outright.
	 */
	private List<ChildNode> children = new ArrayList<>();
	private long total;
	private long weight;
	private int nextChild;

	public TreeNode(int level, int index, int order, long value) {
		this.level = level;
		this.index = index;
		this.order = order;
		this.value = value;
		// The OR only keeps the two fields apart while order is 0 to 7; for example, index 5 and
		// order 2 give 5 << 3 | 2 = 42.
		this.packedKey = (long) index << 3 | order;
		this.weight = 1;
	}

	public long getValue() {
		return value;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(final long total) {
	    // The switch value is 20 % 2 = 0, so case 0 always runs and the loop ends on its first
	    // pass.
	    for (;;) {
	        switch (4 * (4 + 1) % 2) {
	            case 0:
	                this.total = total;
	                return;
	            case 1:
	                break;
	        }
	    }

	}

	public long getWeight() {
	    for (;;) {
	        switch (4 * (4 + 1) % 2) {
	            case 0:
	                return weight;
	            case 1:
	                break;
	        }
	    }

	}

	public void setWeight(final long weight) {
		this.weight = weight;
	}

	public List<ChildNode> getChildren() {
		return children;
	}

	public void setChildren(List<ChildNode> children) {
		this.children = children;
	}

	// Children built on this node take 0, 1, 2, ... in the order they are built.
	@Override
	public int nextValue() {
		return nextChild++;
	}

	public ChildNode newLink(final String type, final String prefix) {
		return new NodeLink(this, type, prefix);
	}

	public ChildNode accept(final NodeVisitor target) {
		return target.visit(this);
	}

	public void writeTo(final PrefixedByteStream stream, final long link) throws IOException {
		// A reader must take the fields back in this order: key, level, link, weight.
		stream.writeVarLong(packedKey);
		stream.writeVarLong(level);
		stream.writeVarLong(link);
		// only the low 20 bits of the weight are written
		stream.writeVarLong(weight & 0xFFFFFL);
	}

	@Override
	public int hashCode() {
		// Value, total and weight are left out of the hash, and children are folded in list order,
		// so reordering them changes the result.
		int result = 31 * (31 * (31 * (31 * (31 * 7 + level) + index) + order) + (int) packedKey) + (int) (packedKey >>> 32);
		for (ChildNode child : children) {
			result = 31 * result + child.hashCode();
		}
		return result;
	}
}
