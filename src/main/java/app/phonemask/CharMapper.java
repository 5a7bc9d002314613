/*
 * Serializable per-character mapping that MaskSlot applies to each input before matching or
 * storing it.
 */
package app.phonemask;

import java.io.Serializable;

public interface CharMapper extends Serializable {
    Character map(Character chr);
}
