// A stand-in of org.bukkit.entity.TextDisplay so that DorleDex runs here.
package org.bukkit.entity;

/**
 * A display entity that shows text.
 */
public interface TextDisplay extends Display {

    String getText();

    void setText(String text);
}
