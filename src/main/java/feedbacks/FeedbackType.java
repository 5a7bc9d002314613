package feedbacks;

/**
 * Ways to contact the company from the feedback screen; NONE marks an item not bound yet.
 */
public enum FeedbackType {
    PHONE,
    MAIL,
    WHATSAPP,
    VIBER,
    VK,
    TELEGRAM,
    OK,
    INSTAGRAM,
    FACEBOOK,
    NONE
}
