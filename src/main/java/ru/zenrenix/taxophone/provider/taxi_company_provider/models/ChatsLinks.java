/*
 * Carries the company's contact channels as Gson reads them from the config; each getter returns
 * its string unchanged. isEmpty checks all nine links together, so a caller can tell whether any
 * contact is offered at all.
 */
package ru.zenrenix.taxophone.provider.taxi_company_provider.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * The company's contact links from the config ("chats_links"): phone, mail and the messenger
 * chats; a missing one is null.
 */
public class ChatsLinks {
    @SerializedName("phone")
    private String phone;

    @SerializedName("mail")
    private String mail;

    @SerializedName("whatsapp_chat")
    private String whatsAppChat;

    @SerializedName("viber_chat")
    private String viberChat;

    @SerializedName("vk_chat")
    private String vkChat;

    @SerializedName("telegram_chat")
    private String telegramChat;

    @SerializedName("ok_chat")
    private String okChat;

    @SerializedName("instagram_chat")
    private String instagramChat;

    @SerializedName("facebook_chat")
    private String facebookChat;

    public String getPhone() {
        return phone;
    }

    public String getMail() {
        return mail;
    }

    public String getWhatsAppChat() {
        return whatsAppChat;
    }

    public String getViberChat() {
        return viberChat;
    }

    public String getVkChat() {
        return vkChat;
    }

    public String getTelegramChat() {
        return telegramChat;
    }

    public String getOkChat() {
        return okChat;
    }

    public String getInstagramChat() {
        return instagramChat;
    }

    public String getFacebookChat() {
        return facebookChat;
    }

    /** True when no link at all is set. */
    public boolean isEmpty() {
        // Checks phone and mail as well as the chats. TextUtils.isEmpty treats both null and
        // zero-length strings as unset, so a config that sends blank entries still counts as
        // empty. A link made only of spaces counts as set.
        for (String link : new String[]{phone, mail, whatsAppChat, viberChat, vkChat, telegramChat, okChat, instagramChat, facebookChat}) {
            if (!TextUtils.isEmpty(link)) return false;
        }
        return true;
    }
}
