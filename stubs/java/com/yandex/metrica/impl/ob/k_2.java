// Stand-in for AppMetrica's obfuscated billing monitor (com.yandex.metrica.impl.ob.k_2), which the
// served com.yandex.android:mobmetricalib:3.16.2 does not have.
package com.yandex.metrica.impl.ob;

/** a(config): the billing config changed; b(): a session resumed. */
public interface k_2 {
    void a(i_2 config);

    void b() throws Throwable;
}
