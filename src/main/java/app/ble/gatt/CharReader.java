/*
 * Hands out code points in order until position reaches the string's length.
 */
package app.ble.gatt;

/** Walks a string's code points for StringDecoder's decoders. */
public class CharReader {
    private final String input;
    private int position;

    public CharReader(String input) {
        this.input = input;
    }

    public boolean hasNext() {
        return position < input.length();
    }

    public int nextChar() {
        int ch = input.codePointAt(position);
        // A surrogate pair spans two chars, so position moves two.
        position += Character.charCount(ch);
        return ch;
    }
}
