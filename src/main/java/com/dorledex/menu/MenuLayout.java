/*
 * Immutable description of one menu as parsed from configuration: its id, title, slot count, fill
 * item, buttons and open and close sound names.
 */
package com.dorledex.menu;

import java.util.List;

public record MenuLayout(String id,
                         String title,
                         int size,
                         int updateIntervalTicks,
                         boolean fillEmptySlots,
                         MenuButton fillItem,
                         List<MenuButton> buttons,
                         String openSound,
                         String closeSound) {
}
