package com.bravitor.common.jsbridge;

/**
 * A value that can be handed to a page's JavaScript.
 */
public interface Marshallable {

    /**
     * @return the value written as a JavaScript expression
     */
    String marshall();
}
