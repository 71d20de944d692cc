package com.example;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run under the agent by JavaUtilLoggingIT: logs through the JDK's Logger inside a method that
 * instrumentation.conf names, so the call happens inside a transaction.
 */
public class JulApp {
    public static void main(String[] args) {
        System.out.println(new JulApp().work());
    }

    public String work() {
        Logger.getLogger("jul-it").log(Level.SEVERE, "logged without a throwable", (Throwable) null);
        return "work done";
    }
}
