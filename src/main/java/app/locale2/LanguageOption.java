/*
 * Holds a language code together with its kind (SYSTEM, DEFAULT or USUAL). Equality and hash cover
 * both fields, and toString gives the bare code.
 */
package app.locale2;

public class LanguageOption {
    public enum LanguageKind {
        SYSTEM, DEFAULT, USUAL
    }

    private String code;
    private LanguageKind kind;

    public LanguageOption(String code, LanguageKind kind) {
        this.code = code;
        this.kind = kind;
    }

    public String getCode() {
        return this.code;
    }

    public LanguageKind getKind() {
        return this.kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LanguageOption other = (LanguageOption) o;
        // The same code counts as two different options when it carries two different kinds.
        return code.equals(other.code) && (kind == other.kind);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + code.hashCode();
        result = 31 * result + kind.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return this.code;
    }
}
