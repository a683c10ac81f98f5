/*
 * Immutable stop condition for Connection.waitFor: a text matched literally by default, or as a
 * regex when isRegex is true; toString yields the bare text.
 */
package br.com.pelretra.adapter.connection;

public class TextToWait {

    private String text;
    private boolean isRegex;

    public TextToWait(String text) {
        this.text = text;
        this.isRegex = false;
    }

    public TextToWait(String text, boolean isRegex) {
        this.text = text;
        this.isRegex = isRegex;
    }

    public String getText() {
        return text;
    }

    public boolean isRegex() {
        return isRegex;
    }

    @Override
    public String toString() {
        return text;
    }
}
