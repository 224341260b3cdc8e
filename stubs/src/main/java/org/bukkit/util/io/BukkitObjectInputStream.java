// A stand-in of org.bukkit.util.io.BukkitObjectInputStream so that DorleDex runs here.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads what BukkitObjectOutputStream wrote.
 */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
