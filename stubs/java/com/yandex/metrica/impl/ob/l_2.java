// Stand-in for AppMetrica's obfuscated billing info sender (com.yandex.metrica.impl.ob.l_2), which the
// served com.yandex.android:mobmetricalib:3.16.2 does not have. The project names the type only.
package com.yandex.metrica.impl.ob;

public interface l_2 {
}
