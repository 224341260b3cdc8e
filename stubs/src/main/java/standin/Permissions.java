// A stand-in of the server's permission defaults (plugin.yml permissions) so that DorleDex runs here.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The permissions the loaded plugins declare, with their defaults (true, false, op, not op) and
 * children. A player without a grant of its own gets what these defaults give.
 */
public final class Permissions {
    private static final Map<String, Node> NODES = new LinkedHashMap<>();

    private record Node(String name, Object defaultValue, Map<String, Boolean> children) {}

    private Permissions() {}

    /**
     * Whether the node is on by default for an op or a non-op: what the children of a parent whose
     * default applies say (false inverts), else the node's own default; an unknown node is on for ops only.
     */
    public static synchronized boolean defaultValue(String node, boolean op) {
        String key = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> inherited = new HashMap<>();
        for (Node declared : NODES.values()) {
            if (applies(declared.defaultValue(), op)) {
                inherit(declared, true, inherited, new HashSet<>());
            }
        }
        Boolean value = inherited.get(key);
        if (value != null) {
            return value;
        }
        Node declared = NODES.get(key);
        return declared == null ? op : applies(declared.defaultValue(), op);
    }

    /** Reads one entry of plugin.yml "permissions": default and children (a map or a list). */
    static synchronized void declare(String name, Object definition) {
        Object defaultValue = "op";
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (definition instanceof Map<?, ?> map) {
            if (map.containsKey("default")) {
                defaultValue = map.get("default");
            }
            Object declaredChildren = map.get("children");
            if (declaredChildren instanceof Map<?, ?> childMap) {
                childMap.forEach((child, value) -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT),
                        !(value instanceof Boolean bool) || bool));
            } else if (declaredChildren instanceof List<?> childList) {
                childList.forEach(child -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT), true));
            }
        }
        String key = name.toLowerCase(Locale.ROOT);
        NODES.put(key, new Node(key, defaultValue, children));
    }

    static synchronized void clear() {
        NODES.clear();
    }

    private static void inherit(Node parent, boolean value, Map<String, Boolean> inherited, Set<String> seen) {
        if (!seen.add(parent.name())) {
            return;
        }
        parent.children().forEach((child, same) -> {
            inherited.put(child, same == value);
            Node declared = NODES.get(child);
            if (declared != null) {
                inherit(declared, same == value, inherited, seen);
            }
        });
    }

    private static boolean applies(Object defaultValue, boolean op) {
        return switch (String.valueOf(defaultValue).toLowerCase(Locale.ROOT).trim()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not_op" -> !op;
            default -> op;
        };
    }
}
