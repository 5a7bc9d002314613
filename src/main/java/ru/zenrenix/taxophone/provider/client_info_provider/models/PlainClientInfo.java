/*
 * Adds nothing to ClientInfo, but because equals checks getClass, it never equals a plain
 * ClientInfo.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.models;

public class PlainClientInfo extends ClientInfo {
}
