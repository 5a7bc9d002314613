/*
 * Wraps an immutable int code and offers shared instances for the values zero and minus one.
 */
package app.address2;

public class AddressCode {

    public static final AddressCode ZERO = new AddressCode(0);

    public static final AddressCode MINUS_ONE = new AddressCode(-1);

    private final int code;

    public AddressCode(int code){
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
