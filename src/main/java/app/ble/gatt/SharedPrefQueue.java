/*
 * Keeps at most one QueueItem in a private shared-preferences file, so the item outlives the
 * process. Each operation goes through getPrefs instead of an in-memory copy, so separate
 * instances over the same context see the same stored strings. size reports one or zero from a
 * single stored string, and the inherited isEmpty and add build on it. offer writes three strings,
 * peek rebuilds an item from stored strings, and poll returns that item before removing entries.
 * Key and file names come from StringDecoder calls on CharKey seeds instead of literals.
 */
package app.ble.gatt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

/**
 * Queue that holds at most one item, persisted in shared preferences.
 * Preference keys and messages are stored encoded and decoded at runtime.
 */
public class SharedPrefQueue extends AbstractQueue<QueueItem> implements Queue<QueueItem> {
  /**
   * Used only to open the preferences file.
   */
  private final Context appContext;
  /**
   * These four public keys are computed once, during class initialization, by StringDecoder from
   * CharKey seeds mixed with fixed constants.
   */
  public static final String KEY_ID = StringDecoder.decodeWithTwoKeys("",
      (char) (CharKeyF501.seed() ^ 0xf501294d),
      (char) (CharKeyEaac.seed() ^ 0xeaac609));
  public static final String KEY_BODY = StringDecoder.decodeWithTwoKeys("",
      (char) (CharKey55f0.seed() ^ 0x55f0d534),
      (char) (CharKey55f0.seed() ^ 0x55f0d5ab));
  public static final String KEY_TITLE = StringDecoder.decodeWithThreeKeys("",
      (char) (CharKeyF501.seed() ^ 0xf501298c),
      (char) (CharKeyEaac.seed() ^ 0xeaac6a7),
      (char) (CharKey55f0.seed() ^ 0x55f0d5a6));
  public static final String KEY_PAYLOAD = StringDecoder.decodeWithThreeKeys("",
      (char) (CharKey55f0.seed() ^ 0x55f0d52a),
      (char) (CharKey55f0.seed() ^ 0x55f0d573),
      (char) (CharKeyEaac.seed() ^ 0xeaac60b));

  public SharedPrefQueue(final Context context) {
    this.appContext = context;
  }

  @Override
  public Iterator<QueueItem> iterator() {
    if (isEmpty()) {
      return Collections.<QueueItem>emptyList().iterator();
    }
    // Arrays.asList gives a fixed-size one-element view built from a single peek, so the iterator
    // does not follow later changes and its remove is unsupported.
    return Arrays.asList(peek()).iterator();
  }

  @Override
  public int size() {
    // The count is one exactly when the string under this key is present, whatever the other
    // stored fields hold; isEmpty, and with it offer and iterator, depend on this test.
    return getPrefs().getString(StringDecoder.decodeWithThreeKeys("",
        (char) (CharKeyEaac.seed() ^ 0xeaac66e),
        (char) (CharKeyF501.seed() ^ 0xf50129c8),
        (char) (CharKey9cbc.seed() ^ 0x9cbc946c)), null) == null ? 0 : 1;
  }

  @Override
  public boolean offer(final QueueItem queueItem) {
    // A null item throws IllegalArgumentException. When an item is already stored, offer returns
    // false, which AbstractQueue.add turns into IllegalStateException.
    if (queueItem != null) {
      if (isEmpty()) {
        // commit writes synchronously, so a following size or peek sees the new strings; the
        // payload is stored in its toString form.
        getPrefs().edit()
            .putString(StringDecoder.decodeWithTwoKeys("",
                (char) (CharKeyEaac.seed() ^ 0xeaac626),
                (char) (CharKeyF501.seed() ^ 0xf501299b)), queueItem.getId())
            .putString(StringDecoder.decodeWithTwoKeys("",
                (char) (CharKeyEaac.seed() ^ 0xeaac65c),
                (char) (CharKeyEaac.seed() ^ 0xeaac608)), queueItem.getTitle())
            .putString(
                StringDecoder.decodeWithThreeKeys("",
                    (char) (CharKeyF501.seed() ^ 0xf50129b8),
                    (char) (CharKey55f0.seed() ^ 0x55f0d55a),
                    (char) (CharKeyEaac.seed() ^ 0xeaac609)),
                queueItem.getPayload().toString()
            ).commit();
        return true;
      }
      return false;
    }
    throw new IllegalArgumentException(StringDecoder.decodeWithThreeKeys("",
        (char) (CharKeyF501.seed() ^ 0xf50129b5),
        (char) (CharKey9cbc.seed() ^ 0x9cbc9491),
        (char) (CharKey55f0.seed() ^ 0x55f0d5a4)));
  }

  @Override
  public QueueItem poll() {
	  // The item is read before the removal, so the caller still receives it after its stored
	  // strings are gone.
	  QueueItem queueItem = peek();
    if (queueItem != null) {
      getPrefs().edit()
          .remove(StringDecoder.decodeWithThreeKeys("",
              (char) (CharKeyEaac.seed() ^ 0xeaac63c),
              (char) (CharKey9cbc.seed() ^ 0x9cbc9480),
              (char) (CharKeyF501.seed() ^ 0xf5012993)))
          .remove(StringDecoder.decodeWithThreeKeys("",
              (char) (CharKey55f0.seed() ^ 0x55f0d591),
              (char) (CharKey9cbc.seed() ^ 0x9cbc94dc),
              (char) (CharKeyEaac.seed() ^ 0xeaac60b))).commit();
      return queueItem;
    }
    return null;
  }

  @Override
  public QueueItem peek() {
    String id = getPrefs().getString(StringDecoder.decodeWithThreeKeys("",
        (char) (CharKey55f0.seed() ^ 0x55f0d525),
        (char) (CharKey9cbc.seed() ^ 0x9cbc9482),
        (char) (CharKey9cbc.seed() ^ 0x9cbc946e)), null);
    String message = getPrefs().getString(StringDecoder.decodeWithThreeKeys("",
        (char) (CharKeyF501.seed() ^ 0xf50129b6),
        (char) (CharKey9cbc.seed() ^ 0x9cbc94c6),
        (char) (CharKeyF501.seed() ^ 0xf5012996)), null);
    String stringPayload = getPrefs().getString(StringDecoder.decodeWithThreeKeys("",
        (char) (CharKeyF501.seed() ^ 0xf501295f),
        (char) (CharKey9cbc.seed() ^ 0x9cbc9453),
        (char) (CharKey9cbc.seed() ^ 0x9cbc946b)), null);
    // Only a missing id means no item; a present id with an absent message or payload still yields
    // a QueueItem, with null passed as the message or to the decoder.
    if (id != null) {
      return new QueueItem(message, id, QueueItem.Codec.decode(stringPayload));
    }
    return null;
  }

  @Override
  public void clear() {
    // Clears every key in this preferences file, not only the queue entries.
    getPrefs().edit().clear().commit();
  }

  public SharedPreferences getPrefs()
  {
      // Mode 0 is Context.MODE_PRIVATE; the file is looked up again on every call.
      return appContext.getSharedPreferences(StringDecoder.decodeWithTwoKeys("",
          (char) (CharKeyEaac.seed() ^ 0xeaac6b1),
          (char) (CharKey9cbc.seed() ^ 0x9cbc946b)), 0);
  }

}
