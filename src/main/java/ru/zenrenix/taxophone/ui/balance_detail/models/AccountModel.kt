/*
 * Holds one account's id, type, name, balance value and a flag for whether that balance is shown,
 * as a Serializable value with hand-written equality, hashing and text form; equals and hashCode
 * read the same five fields, so equal models hash alike.
 */
package ru.zenrenix.taxophone.ui.balance_detail.models

import androidx.annotation.Keep
import java.io.Serializable

class AccountModel(
    val id: Int,
    val type: Type,
    val name: String,
    val value: Double,
    val showBalance: Boolean
) : Serializable {

    /**
     * Keep stops code shrinking from removing or renaming these constants, so their names stay
     * stable.
     */
    @Keep
    enum class Type {
        BUSINESS,
        PERSONAL,
        BONUS,
        FAMILY
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is AccountModel) {
            return false
        }

        // Values are compared like Double.compare, so NaN equals NaN and 0.0 differs from -0.0
        return id == other.id
                && type == other.type
                && name == other.name
                && value.compareTo(other.value) == 0
                && showBalance == other.showBalance
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        // Double.hashCode hashes the bit pattern, which matches the compareTo test in equals: two
        // NaN values hash alike, while 0.0 and -0.0 hash differently.
        result = 31 * result + value.hashCode()
        // The flag contributes 1 or 0
        result = 31 * result + (if (showBalance) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "AccountModel(" +
                "id=$id, " +
                "type=$type, " +
                "name=$name, " +
                "value=$value, " +
                "showBalance=$showBalance" +
                ")"
    }
}
