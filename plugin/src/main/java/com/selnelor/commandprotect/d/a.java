package com.selnelor.commandprotect.d;

import com.selnelor.commandprotect.text.ColorUtil;

public class a {
    public static String a(String str) {
        return ColorUtil.translate(str);
    }
}
