package com.lorvadex.spaces.clock;

import android.content.Context;
import android.content.SharedPreferences;

/** The hidden clock's settings: the PIN under "saved_password". */
public class ClockPreferences {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("hidden_clock", Context.MODE_PRIVATE);
    }
}
