/*
 * Gathers APDU commands in insertion order for handing over as one list; fromHexStrings fills a
 * new collector from hex text.
 */
package app.ble.gatt;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApduCommandCollector {
    private final List<ApduCommand> commands;

    public ApduCommandCollector() {
        commands = new ArrayList<>();
    }

    public static ApduCommandCollector fromHexStrings(List<String> hexCommands) {
        ApduCommandCollector collector = new ApduCommandCollector();
        for (String hex : hexCommands) {
            collector.add(ApduCommand.parseHexString(hex));
        }
        return collector;
    }

    public void add(ApduCommand command) {
        commands.add(command);
    }

    public List<ApduCommand> getCommands() {
        // Callers get a read-only view, so they cannot change the list, though later add or clear
        // calls still show through it.
        return Collections.unmodifiableList(commands);
    }

    public boolean isEmpty() {
        return commands.isEmpty();
    }

    public void clear() {
        commands.clear();
    }
}
