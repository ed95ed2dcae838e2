/*
 * Turns a JSON setup-command payload into the matching SetupCommand subclass. The type name is
 * read from one field of the payload and mapped through SetupCommandType.valueOf. A fixed table
 * then picks the class that Gson deserializes the whole payload into.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class SetupCommandParser {

    private static final String decodedKey = StringDecoder.decryptWithKey("", (char) (CharCodeA.maskA() ^ 0xeaac69d),(char) (CharKeySource.keyMask() ^ 0xf5012993),(char) (CharKeySource.keyMask() ^ 0xf5012996));

    /**
     * Filled once in the static block with four type-to-class entries and only read afterwards.
     */
    private static final Map<SetupCommandType, Class<? extends SetupCommand>> commandClasses =
            new HashMap<>();

    static {
        commandClasses.put(SetupCommandType.PERSONALIZE,  Personalize.class);
        commandClasses.put(SetupCommandType.CDM,  RunCdmSession.class);
        commandClasses.put(SetupCommandType.POLL,  PollForMoreData.class);
        commandClasses.put(SetupCommandType.AKE,  AkeCommand.class);
    }

    private SetupCommandParser() { }

    /**
     * The payload is parsed twice: once as a tree to find the type, then by Gson into the chosen
     * class. A type name the enum doesn't know already fails inside parseType.
     */
    public static SetupCommand parse(String payload) {
        SetupCommandType commandType = parseType(payload);

        Class<? extends SetupCommand> commandClass = commandClasses.get(commandType);
        if (commandClass != null) {
            Gson gson = new Gson();
            return gson.fromJson(payload, commandClass);
        } else {
            throw new IllegalArgumentException(StringDecoder.decryptWithKey("", (char) (CharCodeA.maskA() ^ 0xeaac6dd),(char) (CharKeySource.keyMask() ^ 0xf50129e9),(char) (CharCodeD.maskD() ^ 0x55f0d5a4)) + commandType);
        }
    }

    private static SetupCommandType parseType(String payload) {
        // Throws if the payload isn't a JSON object. If the type field is absent, get returns null
        // and getAsString fails with a NullPointerException. valueOf throws
        // IllegalArgumentException unless the string exactly matches a constant name, case
        // included.
        JsonObject object = new JsonParser().parse(payload).getAsJsonObject();
        String commandTypeStr = object.get(StringDecoder.decryptWithKey("", (char) (ConstantsC.maskC() ^ 0x9cbc9402),(char) (ConstantsC.maskC() ^ 0x9cbc94d8),(char) (CharKeySource.keyMask() ^ 0xf5012996))).getAsString();
        return SetupCommandType.valueOf(commandTypeStr);
    }
}
