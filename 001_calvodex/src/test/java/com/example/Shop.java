/*
 * checkout adds up prices through pay, which runs the probe before checking the price. A negative
 * price therefore throws from pay after the probe ran and aborts checkout. find returns the first
 * matching price or -1.
 */
package com.example;

/**
 * An application class the engine tests weave (the test instrumentation.conf names it).
 */
public class Shop {
    public String checkout(Runnable probe, int... prices) {
        int total = 0;
        for (int price : prices) {
            total += pay(probe, price);
        }
        return "paid " + total;
    }

    public int pay(Runnable probe, int price) {
        probe.run();
        if (price < 0) {
            throw new IllegalArgumentException("price " + price);
        }
        return price;
    }

    public int find(int wanted, int... prices) {
        for (int price : prices) {
            if (price == wanted) {
                return price;
            }
        }
        return -1;
    }
}
