/*
 * Stand-in for the host CMS's commands registry: a command class registered by name, as the
 * host's configuration would, and a new instance of it for each look-up.
 */
package info.magnolia.commands;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class CommandsManager {
    private final Map<String, String> commandClasses = new HashMap<>();

    public void register(String catalogName, String commandName, String className) {
        commandClasses.put(catalogName + "/" + commandName, className);
    }

    @SneakyThrows(ReflectiveOperationException.class)
    public Object getCommand(String catalogName, String commandName) {
        return Class.forName(commandClasses.get(catalogName + "/" + commandName)).getDeclaredConstructor().newInstance();
    }
}
