/*
 * Pairs parsed contact details with a numeric id that is fixed at construction, and inherits
 * validation state from ValidationStatus.
 */
package contacts;

import validation.ValidationStatus;

public class ContactInfoHolder extends ValidationStatus {

    private ContactInfo info;

    private final long id;

    public ContactInfoHolder(long id, ContactInfo contactInfo) {
        this.id = id;
        this.info = contactInfo;
    }

    public ContactInfo getInfo() {
        return info;
    }

    public long getId() {
        return id;
    }
}
