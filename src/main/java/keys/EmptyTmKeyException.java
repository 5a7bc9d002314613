/*
 * Checked I/O exception for an empty TM key, carrying a fixed message.
 */
package keys;

import java.io.IOException;

public class EmptyTmKeyException extends IOException {
    /**
     * Ошибка пустого TM-ключа
     */
    public EmptyTmKeyException() {
        super("empty TM key error");
    }
}
