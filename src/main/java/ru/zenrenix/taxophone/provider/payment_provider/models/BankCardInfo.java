/*
 * Declares no members; among the shown classes only BankCard implements it.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

public interface BankCardInfo {
}
