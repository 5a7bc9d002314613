// Stand-in for AppMetrica's obfuscated billing utils provider (com.yandex.metrica.impl.ob.j_2),
// which the served com.yandex.android:mobmetricalib:3.16.2 does not have.
package com.yandex.metrica.impl.ob;

import java.util.concurrent.Executor;

/** What the billing monitor works with: a() worker and c() UI executor, d() e() f() its parts. */
public interface j_2 {
    Executor a();

    Executor c();

    m_2 d();

    l_2 e();

    o_2 f();
}
