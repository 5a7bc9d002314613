// Stand-in for AppMetrica's com.yandex.metrica.ValidationException, which the served
// com.yandex.android:mobmetricalib:3.16.2 does not have.
package com.yandex.metrica;

/** A configuration that AppMetrica rejects. */
public class ValidationException extends IllegalArgumentException {
}
