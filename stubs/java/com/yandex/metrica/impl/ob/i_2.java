// Stand-in for AppMetrica's obfuscated billing config (com.yandex.metrica.impl.ob.i_2), which the
// served com.yandex.android:mobmetricalib:3.16.2 does not have. The project names the type only.
package com.yandex.metrica.impl.ob;

public class i_2 {
}
