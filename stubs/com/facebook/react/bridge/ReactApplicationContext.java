// Stand-in for React Native's ReactApplicationContext: the React context over the application.
package com.facebook.react.bridge;

import android.content.Context;

import java.util.Map;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context, Map<Class<?>, Object> jsModules) {
        super(context.getApplicationContext(), jsModules);
    }
}
