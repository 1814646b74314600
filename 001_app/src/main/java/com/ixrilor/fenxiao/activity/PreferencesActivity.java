package com.ixrilor.fenxiao.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 设置页面：显示 Intent 里 "lk_perferences_xml_id" 指定的设置 XML（如语音设置），
 * 改动写入应用的默认设置文件。
 */
public class PreferencesActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is missing, getIntExtra returns 0 and no preferences are added, so the
        // screen stays empty.
        int xmlId = getIntent().getIntExtra("lk_perferences_xml_id", 0);
        if (xmlId != 0) {
            addPreferencesFromResource(xmlId);
        }
    }
}
