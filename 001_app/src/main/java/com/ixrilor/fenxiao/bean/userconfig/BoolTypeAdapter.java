/*
 * Gson adapter that turns a JSON string, number, boolean or null into a Boolean and always writes
 * a number back: 1 for true, 0 for false or null, a form that read accepts again.
 */
package com.ixrilor.fenxiao.bean.userconfig;

import android.text.TextUtils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 布尔类型适配器
 */
public class BoolTypeAdapter extends TypeAdapter<Boolean> {
    /**
     * Empty text and "false" or "0" in any letter case give false; any other text, e.g. "yes" or
     * "2", gives true.
     */
    private boolean toBoolean(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        } else {
            return !(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0"));
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case STRING: // 字符串
                return toBoolean(in.nextString());
            case NUMBER: // 数字
                return in.nextInt() != 0;
            case BOOLEAN: // 布尔值
                return in.nextBoolean();
            case NULL: // 空值
                in.nextNull();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        out.value(value == null ? 0 : value ? 1 : 0);
    }
}
