// Stand-in for the com.html.builder library (not served): builds a small HTML string for Html.fromHtml.
package com.html.builder.core;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<>();

    public HtmlBuilder bold() {
        return open("b");
    }

    public Font font() {
        html.append("<font");
        openTags.push("font");
        return new Font();
    }

    public HtmlBuilder text(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    private HtmlBuilder open(String tag) {
        html.append('<').append(tag).append('>');
        openTags.push(tag);
        return this;
    }

    /** The HTML so far, with the tags still open closed at the end. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(html);
        for (String tag : openTags) out.append("</").append(tag).append('>');
        return out.toString();
    }

    /** A font tag being written: attributes first, then text, then close(). */
    public class Font {
        private boolean started;

        public Font color(int color) {
            html.append(String.format(Locale.US, " color=\"#%06X\"", color & 0xFFFFFF));
            return this;
        }

        public Font text(String text) {
            start();
            html.append(TextUtils.htmlEncode(text));
            return this;
        }

        public HtmlBuilder close() {
            start();
            html.append("</").append(openTags.pop()).append('>');
            return HtmlBuilder.this;
        }

        private void start() {
            if (!started) html.append('>');
            started = true;
        }
    }
}
