/*
 * Opens an email composer addressed to one recipient through a single shared instance. Any failure
 * is logged and reported through an optional callback that receives a string resource id
 * describing the problem.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import app.rx.schedulers.DebugLogger;

import ru.zenrenix.taxophone.R;

/**
 * Общие функции для работы с E-mail.
 */
public final class EmailLauncher
{
    /**
     * The constructor is private, so this field is the way callers reach the object.
     */
    public static final EmailLauncher instance = new EmailLauncher();

    /**
     * Запускает клиент электронной почты для отправки письма
     *
     * @param context               Контекст вызывающей стороны
     * @param emailAddress          Email для отправки сообщения
     * @param errorReplyExecutor    Функция, которая принимает идентификатор ресурса сообщения об ошибке
     */
    public final void sendEmail(Context context,
                                String emailAddress,
                                Function1<? super Integer, Unit> errorReplyExecutor)
    {
        // A null or empty address or a null context starts nothing and reports the address-format
        // message; the callback may be null.
        if (emailAddress == null || emailAddress.length() == 0 || context == null)
        {
            if (errorReplyExecutor != null)
            {
                errorReplyExecutor.invoke(R.string.email_address_format_error);
            }
        }
        else
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The URI carries no address and the recipient travels in EXTRA_EMAIL; a "mailto:"
                // URI with ACTION_SENDTO limits the choice to email apps.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

                context.startActivity(intent);
            }
            catch (ParseException exception)
            {
                DebugLogger.getInstance().logException(exception);

                if (errorReplyExecutor != null)
                {
                    errorReplyExecutor.invoke(R.string.email_address_format_error);
                }
            }
            catch (ActivityNotFoundException exception)
            {
                // Thrown when no installed app handles the intent, so the user gets the
                // no-email-client message.
                DebugLogger.getInstance().logException(exception);

                if (errorReplyExecutor != null)
                {
                    errorReplyExecutor.invoke(R.string.activity_taxi_company_no_email_client);
                }
            }
            catch (Exception exception)
            {
                // Caught after the two specific cases, so it only receives other failures, which
                // are logged and reported with a generic message id.
                DebugLogger.getInstance().logException(exception);

                if (errorReplyExecutor != null)
                {
                    errorReplyExecutor.invoke(R.string.dialog_about_unable_to_cancel_order_title);
                }
            }
        }
    }

    private EmailLauncher()
    {
        // Заглушка
    }
}
