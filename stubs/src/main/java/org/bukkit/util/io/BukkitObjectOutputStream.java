// A stand-in of org.bukkit.util.io.BukkitObjectOutputStream so that DorleDex runs here.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes game objects, item stacks included, with Java serialization.
 */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
