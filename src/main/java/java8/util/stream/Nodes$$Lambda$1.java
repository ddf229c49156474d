/*
 * Supplies one shared stateless Consumer whose accept hands each element to Nodes.access$6600.
 */
package java8.util.stream;

import java8.util.function.Consumer;

final /* synthetic */ class Nodes$$Lambda$1 implements Consumer {
    private static final Nodes$$Lambda$1 instance = new Nodes$$Lambda$1();

    private Nodes$$Lambda$1() {
    }

    /**
     * Returns the same instance on every call, created once when the class loads.
     */
    public static Consumer getInstance() {
        return instance;
    }

    @Override
    public void accept(Object obj) {
        Nodes.access$6600(obj);
    }
}
